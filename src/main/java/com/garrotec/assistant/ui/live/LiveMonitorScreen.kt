/*
 * Builds the live-monitoring settings page: a status card, the monitored UID with a dialog to
 * override it, three switches, and a usage notice. Each switch first updates its remembered state
 * so the UI flips at once, then persists through LiveSettings or LiveNotifyScheduler. Turning on
 * the reminder or the ongoing-status switch asks for notification permission on Android 13 and
 * later. The UID dialog's confirm button is UidDialogConfirmButton, which saves the input and
 * writes the new value back into effectiveUid. That change, like a change to the strong flag,
 * rebuilds the status card through key().
 */
package com.garrotec.assistant.ui.live

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.LiveNotifier
import com.garrotec.assistant.data.LiveSettings
import com.garrotec.assistant.work.LiveNotifyScheduler

/** 直播检测页：状态卡、监控 UID、开播提醒 / 主页弹窗 / 常驻状态开关、使用须知。 */
@Composable
fun LiveMonitorContent(config: AppConfig) {
    // All the values below are read once, on first composition. Changes made elsewhere while this
    // page stays composed are not picked up.
    val context = LocalContext.current
    // config.up.uid is passed in as the default UP, which the dialog hint says is used when the
    // custom UID is 0 or empty.
    val effectiveUid = remember { mutableStateOf(LiveSettings.effectiveUid(context, config.up.uid)) }
    val showUidDialog = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    val enabled = remember { mutableStateOf(LiveNotifyScheduler.isEnabled(context)) }
    val homePopup = remember { mutableStateOf(LiveSettings.homePopup(context)) }
    val strong = remember { mutableStateOf(LiveSettings.strongNotify(context)) }

    // 通知权限申请（API 33+），同动态提醒页
    val message = remember { mutableStateOf<String?>(null) }
    // A denial only sets a message shown under the switches. A grant does nothing, and the switch
    // that triggered the request stays on either way.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) message.value = "没有通知权限，检测到了也发不出提醒"
    }
    // Launches the request only on API 33+ and only when LiveNotifier.canNotify reports false. On
    // older versions it does nothing at all.
    fun ensurePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !LiveNotifier.canNotify(context)) {
            permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Column(Modifier.fillMaxWidth()) {
        // 换了监控 UID（或常驻状态开关）时整张卡重建，按新 UID 取状态
        key(effectiveUid.value, strong.value) {
            LiveStatusCard(config, Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("监控 UID：${effectiveUid.value}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                // The field is prefilled with the stored custom UID only when it is above 0.
                // Otherwise it starts blank, which the dialog treats as "use the default UP".
                TextButton(onClick = {
                    input.value = LiveSettings.customUid(context).takeIf { it > 0 }?.toString() ?: ""
                    showUidDialog.value = true
                }) { Text("自定义 UID") }
            }
            // Enabling persists through the scheduler before the permission prompt. A denied
            // prompt therefore leaves the reminder enabled, with only the message to explain it.
            SwitchRow("开播提醒", "后台定时检查，开播时发通知", enabled.value) { v ->
                enabled.value = v
                LiveNotifyScheduler.setEnabled(context, v)
                if (v) ensurePermission()
            }
            SwitchRow("主页开播弹窗", "打开主页时正在直播就弹窗提示", homePopup.value) { v ->
                homePopup.value = v
                LiveSettings.setHomePopup(context, v)
            }
            SwitchRow("常驻状态通知", "在通知栏常驻显示当前直播状态", strong.value) { v ->
                strong.value = v
                LiveSettings.setStrongNotify(context, v)
                // Switching off cancels the ongoing status notification immediately instead of
                // waiting for the next check. Switching on only asks for permission.
                if (v) ensurePermission() else LiveNotifier.cancelOngoingStatus(context)
            }
            // This text appears only after a permission denial, and nothing on this page clears it
            // again.
            message.value?.let {
                Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp))
            }
        }
        // A new LiveUsageNotice is built on each recomposition. It holds only the context used for
        // its settings button.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) { LiveUsageNotice(context).Content() }
    }

    if (showUidDialog.value) {
        // The dialog shows while showUidDialog is true. Its confirm, cancel and outside-tap paths
        // all set that flag back to false.
        AlertDialog(
            onDismissRequest = { showUidDialog.value = false },
            title = { Text("自定义 UID") },
            text = {
                Column {
                    Text("填 0 或留空 = 看默认 UP（${config.up.uid}）", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // Input is reduced to digits and cut to 20 characters, so "12a34" becomes
                    // "1234". Twenty digits can exceed Long's range, and such a value parses to
                    // null and is saved as 0L by the confirm button, the same as empty input.
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = { input.value = it.filter(Char::isDigit).take(20) },
                        singleLine = true,
                        label = { Text("UID") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
            },
            confirmButton = { UidDialogConfirmButton(context, config, input, effectiveUid, showUidDialog).Content() },
            dismissButton = { TextButton(onClick = { showUidDialog.value = false }) { Text("取消") } },
        )
    }
}

/**
 * Both the row click and the Switch call onChange, so either target toggles the value through the
 * same callback.
 */
@Composable
private fun SwitchRow(title: String, desc: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the text column take all the space left of the Switch, keeping the
        // switches right-aligned.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(desc, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
