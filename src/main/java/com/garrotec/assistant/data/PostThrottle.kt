/*
 * Limits posting using recent send times kept as a comma-separated string. check only reads and
 * judges them, and mark appends the current time and prunes old entries, so a post counts toward
 * the limits only after mark is called.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 发帖客户端节流（最近发送时间存在 SharedPreferences，进程被杀也保留）：
 *  - 最近 10 分钟最多 5 条
 *  - 任意两次之间间隔 ≥ 60 秒
 */
object PostThrottle {
    private const val PREFS = "post_throttle"
    private const val KEY_TIMES = "recent_times"
    private const val WINDOW_MS = 10 * 60 * 1000L
    private const val MAX_IN_WINDOW = 5
    private const val MIN_GAP_MS = 60 * 1000L

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun recent(context: Context): List<Long> {
        val raw = prefs(context).getString(KEY_TIMES, "").orEmpty()
        // Blank, malformed or non-positive entries are skipped, so an empty or corrupt value means
        // no recent posts.
        return raw.split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0 }
    }

    /** 返回 null = 可以发；否则返回原因文案。 */
    fun check(context: Context): String? {
        val now = System.currentTimeMillis()
        val list = recent(context).filter { now - it < WINDOW_MS }
        val newest = list.maxOrNull()
        if (newest != null && now - newest < MIN_GAP_MS) {
            // The gap rule is tested first; for example, a last post 45 s ago gives (60000 -
            // 45000) / 1000 = 15 seconds, and any result that rounds down to 0 becomes 1.
            val wait = ((MIN_GAP_MS - (now - newest)) / 1000).coerceAtLeast(1)
            return "发帖太快了，请等 $wait 秒后再发"
        }
        if (list.size >= MAX_IN_WINDOW) {
            // This waits until the oldest post leaves the window; an oldest post 7.5 minutes ago
            // leaves 2.5 minutes, which rounds down to 2.
            val wait = ((WINDOW_MS - (now - list.min())) / 60000).coerceAtLeast(1)
            return "10 分钟内最多发 $MAX_IN_WINDOW 条，请 $wait 分钟后再试"
        }
        return null
    }

    /** 把当前时间记入节流窗口。 */
    fun mark(context: Context) {
        val now = System.currentTimeMillis()
        val list = (recent(context) + now).filter { now - it < WINDOW_MS }
        prefs(context).edit().putString(KEY_TIMES, list.joinToString(",")).apply()
    }
}
