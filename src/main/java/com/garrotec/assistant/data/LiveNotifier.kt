/*
 * Posts two kinds of notifications about a streamer: a one-shot go-live alert on a
 * default-importance channel, and a silent ongoing status on a minimum-importance channel. Each
 * post first checks the permission, then creates any missing channel, then builds PendingIntents
 * that open MainActivity with an extra saying where to go. Each kind has a fixed notification id,
 * so a new alert replaces the last one and status updates overwrite in place until cancelled.
 * Errors from posting are swallowed by runCatching.
 */
package com.garrotec.assistant.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.R

object LiveNotifier {
    /** 开播提醒通道（默认重要性） */
    const val CHANNEL_ID = "live_status"

    /** 常驻直播状态通道（最低重要性，静音） */
    private const val CHANNEL_STATUS_ID = "live_status_ongoing"

    /**
     * Fixed id for every go-live alert, so only the latest alert stays in the shade.
     */
    private const val NOTIFICATION_ID = 1001

    /** 常驻直播状态通知的固定 id（ongoing，可持续更新） */
    private const val STATUS_NOTIFICATION_ID = 1002

    /**
     * Takes the digits after "live.bilibili.com/", so ".../12345?x=1" gives 12345; no match, or
     * digits too big for a Long, give 0.
     */
    private fun roomIdOf(url: String): Long =
        Regex("""live\.bilibili\.com/(\d+)""").find(url)
            ?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 0L

    /** 打开 App，并带上要进入的直播间号 */
    private fun openBiliIntent(context: Context, roomId: Long): Intent =
        Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP makes an existing MainActivity in the task come to the front instead of
            // stacking a new copy above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // A room id of 0 means the link had no room number in it.
            putExtra("open_live_room", roomId)
        }

    /** 打开我们 App 的工具中心「开播提醒」 */
    private fun openAppIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // This extra uses a different key from the room extra, so the two targets can be told
            // apart.
            putExtra("open_tool", "live")
        }

    /**
     * Creates each channel only when it is absent, so it can be called before every post without
     * creating duplicates.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "开播提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "关注的主播开播时提醒你"
                }
            )
        }
        if (mgr.getNotificationChannel(CHANNEL_STATUS_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL_STATUS_ID, "直播状态（常驻）", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "在通知栏常驻显示当前直播状态"
                }
            )
        }
    }

    fun canNotify(context: Context): Boolean {
        // Before Android 13 there is no runtime notification permission, so posting is always
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * 发开播通知。
     * 点击：带上从链接解析出的直播间号打开 App；另加一个「在App内查看」按钮进我们 App 的工具中心。
     */
    fun notifyLive(context: Context, upName: String, title: String, url: String) {
        if (!canNotify(context)) return
        ensureChannel(context)

        // Request code 0 and the same target as in showOngoingStatus make both share one
        // PendingIntent, and FLAG_UPDATE_CURRENT gives it the room extra of whichever call ran
        // last.
        val mainPi = PendingIntent.getActivity(
            context, 0, openBiliIntent(context, roomIdOf(url)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val appPi = PendingIntent.getActivity(
            context, 1, openAppIntent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Auto-cancel removes the alert when it is tapped, and the extra action button (icon 0)
        // opens the tool centre.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("$upName 开播了")
            .setContentText(title.ifBlank { "点我进入直播间" })
            .setAutoCancel(true)
            .setContentIntent(mainPi)
            .addAction(0, "在App内查看", appPi)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Errors from notify, such as a permission revoked after the check, are dropped and
        // nothing is reported to the caller.
        runCatching { NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification) }
    }

    /**
     * 常驻状态通知：通知栏里一直挂着当前直播状态（可持续更新）。
     * 点击带上直播间号打开 App。
     */
    fun showOngoingStatus(context: Context, upName: String, roomId: Long, isLive: Boolean, title: String) {
        if (!canNotify(context)) return
        ensureChannel(context)
        val pi = PendingIntent.getActivity(
            context, 0, openBiliIntent(context, roomId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // For example, live with a blank title gives "直播中 · 点我进入直播间".
        val text =
            if (isLive) "直播中 · ${title.ifBlank { "点我进入直播间" }}"
            else "当前未开播 · 开播后会通知你"
        // Ongoing keeps the user from swiping it away, and the hidden timestamp suits a
        // notification that keeps being rewritten.
        val notification = NotificationCompat.Builder(context, CHANNEL_STATUS_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(upName)
            .setContentText(text)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // Reusing the same id updates the existing status notification instead of adding a new
        // one.
        runCatching { NotificationManagerCompat.from(context).notify(STATUS_NOTIFICATION_ID, notification) }
    }

    /** 取消常驻状态通知 */
    fun cancelOngoingStatus(context: Context) {
        // Cancelling needs no permission check, and it does nothing when no status notification is
        // showing.
        runCatching { NotificationManagerCompat.from(context).cancel(STATUS_NOTIFICATION_ID) }
    }
}
