/*
 * Opens a live room by trying three intents in order: the app URI scheme, then the web URL limited
 * to the "tv.danmaku.bili" package, then the web URL for any handler. startActivity throws when
 * nothing can handle an intent, and runCatching turns that into the next attempt.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.Intent
import android.net.Uri

object LiveOpen {
    fun appUri(roomId: Long): Uri = Uri.parse("bilibili://live/$roomId")
    fun webUri(roomId: Long): Uri = Uri.parse("https://live.bilibili.com/$roomId")

    /**
     * 尝试打开 bilibili 直播间；打不开则回退到浏览器网页版。
     * 返回值只表示前两种方式（scheme / 指定 bili 包名）是否成功。
     */
    fun open(context: Context, roomId: Long): Boolean {
        val scheme = Intent(Intent.ACTION_VIEW, appUri(roomId)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Returns at the first intent that starts without throwing.
        if (runCatching { context.startActivity(scheme) }.isSuccess) return true

        // 回退：网页版直播间链接，指定交给 bili App 打开
        val web = Intent(Intent.ACTION_VIEW, webUri(roomId)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage("tv.danmaku.bili")
        }
        if (runCatching { context.startActivity(web) }.isSuccess) return true

        // 再回退：不指定包名，交给系统选浏览器/可处理的应用
        runCatching {
            val open = Intent(Intent.ACTION_VIEW, webUri(roomId)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(open)
        }
        // Returns false whether or not the last, unrestricted attempt opened anything.
        return false
    }
}
