/*
 * Renders a scrollable about page: the app name and installed version, several fixed text
 * sections, and an update panel at the bottom. AboutScreen reads the version once per context and
 * lays out one card. UpdateSection keeps its own remembered state for the check flag, a status
 * message, the found update, the server base address and an edit draft. A check calls
 * UpdateCenter.fetch on the IO dispatcher inside a composition-scoped coroutine, then writes the
 * result back into that state. The result either becomes a status line or opens
 * UpdateAvailableDialog until it is dismissed.
 */
package com.garrotec.assistant.ui.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.UpdateCenter
import com.garrotec.assistant.data.UpdateInfo
import com.garrotec.assistant.ui.update.UpdateAvailableDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads this package's versionName through PackageManager. A null versionName and any exception
 * from the lookup both give "?", so the header text always has a value.
 */
private fun appVersionName(context: Context): String =
    runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    }.getOrDefault("?")

@Composable
fun AboutScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs again only when the context changes, not on
    // every recomposition.
    val version = remember(context) { appVersionName(context) }
    // 页面可滚动
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Card(
            modifier = Modifier.fillMaxSize().padding(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("宜鸢竹栈", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "版本 $version · 非官方粉丝工具",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(20.dp))

                Text("这是什么", style = MaterialTheme.typography.titleMedium)
                Text(
                    "面向泠鸢yousa 粉丝的资讯聚合与工具集：直播状态、官方渠道直达、纪念日提醒、手持弹幕。所有内容都来自公开渠道，本 App 不存储、不分发任何音频或版权内容。",
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(20.dp))
                Text("隐私说明", style = MaterialTheme.typography.titleMedium)
                Text(
                    "本应用只申请两项权限：\n" +
                            "· 网络：查询直播状态与公开资料（B 站公开接口）\n" +
                            "· 通知：在你开启「开播提醒」后发送本地通知\n\n" +
                            "没有账号体系，不需要注册登录。「我的」页里的昵称、签名、头像只保存在这台手机上（头像存在应用私有目录），不会上传到任何服务器；在「我的」页可一键清空。不含广告，不含第三方统计 SDK。",
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(20.dp))
                Text("免责声明", style = MaterialTheme.typography.titleMedium)
                Text(
                    "本应用与泠鸢yousa 及其官方团队、B 站无任何隶属或合作关系。直播数据来自 B 站公开接口，可能延迟或失效，请以官方渠道为准。",
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(20.dp))
                Text("技术栈", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Kotlin · Jetpack Compose · Material 3 · OkHttp · kotlinx.serialization · WorkManager\n" +
                            "工程为纯客户端架构：内容配置集中在 assets/config/app.json，无后端、零托管成本。",
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(20.dp))
                // The update panel is emitted into this same Column, so it stacks under the text
                // sections and scrolls with them.
                UpdateSection(context)
            }
        }
    }
}

/** 应用内更新：检查新版本、设置更新服务器。 */
@Composable
private fun UpdateSection(context: Context) {
    // While true, the check button is disabled, so repeated taps cannot start overlapping fetches.
    var checking by remember { mutableStateOf(false) }
    // Holds the last status line (saved, reset, up to date or failure); null hides it.
    var message by remember { mutableStateOf<String?>(null) }
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // Read once when the section enters composition; after that it changes only when the Save and
    // Reset handlers re-read UpdateCenter.
    var baseUrl by remember { mutableStateOf(UpdateCenter.baseUrl(context)) }
    var editing by remember { mutableStateOf(false) }
    // Seeded from baseUrl, and copied from it again each time the editor is opened, so text typed
    // before a cancel does not come back.
    var draft by remember { mutableStateOf(baseUrl) }
    val scope = rememberCoroutineScope()

    Text("更新", style = MaterialTheme.typography.titleMedium)
    Text(
        "当前版本 v${UpdateCenter.currentVersionName(context)}",
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    // 官网链接，点击用浏览器打开。
    Text(
        "官网：app-site.example（点一下打开，下载最新版）",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.clickable {
            // runCatching swallows a failure to start the activity, for example when nothing can
            // handle the view intent, so the tap does nothing instead of throwing.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example"))
                )
            }
        },
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "更新服务器：$baseUrl",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
    )

    if (editing) {
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("自建更新服务器基址") },
            singleLine = true,
        )
        Row {
            // After the draft is stored, the label is refreshed from UpdateCenter.baseUrl rather
            // than from draft, so it shows whatever value UpdateCenter now reports.
            TextButton(onClick = {
                UpdateCenter.setBaseUrl(context, draft)
                baseUrl = UpdateCenter.baseUrl(context)
                editing = false
                message = "已保存"
            }) { Text("保存") }
            // Reset also overwrites draft, so the next edit starts from the restored value and not
            // from the discarded text.
            TextButton(onClick = {
                UpdateCenter.resetBaseUrl(context)
                baseUrl = UpdateCenter.baseUrl(context)
                draft = baseUrl
                editing = false
                message = "已恢复默认"
            }) { Text("恢复默认") }
            // Cancel only closes the editor; draft keeps the typed text until the server button
            // copies baseUrl over it.
            TextButton(onClick = { editing = false }) { Text("取消") }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The click clears the old message before launching, so a stale result is not shown during
        // the new check.
        Button(
            enabled = !checking,
            onClick = {
                checking = true
                message = null
                scope.launch {
                    // The fetch runs on Dispatchers.IO, and runCatching turns any exception into a
                    // Result, so the flag reset below is always reached.
                    val result = withContext(Dispatchers.IO) {
                        runCatching { UpdateCenter.fetch(context) }
                    }
                    // Runs after withContext returns on the scope's own dispatcher, so the button
                    // is re-enabled on success and on failure alike.
                    checking = false
                    // A null result only sets the up-to-date message. Non-null info is stored,
                    // which makes the dialog further down appear. A failure shows the exception's
                    // message.
                    result
                        .onSuccess { info ->
                            if (info == null) message = "已是最新版本"
                            else updateInfo = info
                        }
                        .onFailure { e -> message = "检查失败：${e.message}" }
                }
            },
        ) { Text(if (checking) "检查中…" else "检查更新") }
        Spacer(Modifier.width(8.dp))
        // Copies the current baseUrl into draft before opening the editor, so the field starts
        // from the saved value.
        TextButton(onClick = { draft = baseUrl; editing = true }) { Text("服务器") }
    }

    message?.let {
        Spacer(Modifier.height(4.dp))
        Text(it, style = MaterialTheme.typography.bodySmall)
    }

    // The dialog stays on screen while updateInfo is non-null. Dismissing it clears the value, and
    // a later check that finds an update sets it again.
    updateInfo?.let { info ->
        UpdateAvailableDialog(
            context = context,
            info = info,
            onDismiss = { updateInfo = null },
        )
    }
}
