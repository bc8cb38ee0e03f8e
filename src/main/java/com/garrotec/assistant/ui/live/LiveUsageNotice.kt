/*
 * Shows a notice card explaining that live reminders rely on periodic background work rather than
 * push, with a button that opens this app's system details screen. Content lays out the title, the
 * text and the button, and the button passes the held context to openAppSettings, which builds and
 * starts the settings intent.
 */
package com.garrotec.assistant.ui.live

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** 使用须知卡片内容 */
internal class LiveUsageNotice(
    private val context: Context,
) {
    @Composable
    fun Content() {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("使用须知", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "本应用没有接入任何厂商推送，开播提醒依赖系统后台任务（最短 15 分钟检查一次）。" +
                    "为了更及时地收到提醒，建议进入手机设置把本应用的电池/后台限制设为「无限制」，" +
                    "并在最近任务里锁定本应用。",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = { openAppSettings(context) }) { Text("打开应用设置") }
        }
    }

    private fun openAppSettings(context: Context) {
        // The package URI points the details screen at this app, and NEW_TASK lets startActivity
        // run even when the context is not an activity.
        val i = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity, such as no activity handling the intent, is swallowed,
        // so the tap does nothing instead of crashing.
        runCatching { context.startActivity(i) }
        // 打开失败时静默忽略
    }
}
