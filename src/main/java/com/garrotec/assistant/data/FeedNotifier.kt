/*
 * Posts an alert for a new post or video on its own channel, and tapping it opens the linked page.
 * notifyNew checks permission first, creates the channel if needed, then builds the view intent
 * and the notification. Every alert uses one fixed ID, so a newer alert replaces the one still
 * shown.
 */
package com.garrotec.assistant.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.garrotec.assistant.R

object FeedNotifier {
    const val CHANNEL_ID = "up_feed"
    private const val NOTIFICATION_ID = 2001

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "最新动态提醒",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "泠鸢yousa 发新动态或投稿时提醒你"
        }
        nm.createNotificationChannel(channel)
    }

    fun canNotify(context: Context): Boolean {
        // Below Android 13 there is no runtime notification permission, so posting is treated as
        // allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun notifyNew(context: Context, upName: String, isVideo: Boolean, title: String, url: String) {
        if (!canNotify(context)) return
        ensureChannel(context)

        // 视频链接且装了 B 站 app 时直接用 app 打开，否则交给系统打开网页链接
        val bvid = Regex("/video/(BV[0-9A-Za-z]+)").find(url)?.groupValues?.getOrNull(1)
        val viewIntent = if (bvid != null && BiliLink.isInstalled(context)) {
            Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://video/$bvid"))
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is fixed and FLAG_UPDATE_CURRENT lets a later alert refresh the pending
        // intent. FLAG_IMMUTABLE is needed for PendingIntents on newer Android versions.
        val pending = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            viewIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val kindLabel = if (isVideo) "发布了新视频" else "发布了新动态"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("$upName $kindLabel")
            .setContentText(title.ifBlank { "点我打开 B站 查看" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(title.ifBlank { "点我打开 B站 查看" }))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Any failure from notify is swallowed, for example if the permission is revoked after the
        // check.
        runCatching {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }
    }
}
