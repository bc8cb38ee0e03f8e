/*
 * Shows an update prompt whose text and buttons all follow one UpdateState value held in the
 * composable. Pressing the download button calls startDownload, which checks install permission
 * and then runs the UpdateCenter download on the IO dispatcher in the dialog's coroutine scope.
 * Progress and the final outcome are written back into that shared state. Once the state reaches
 * ReadyToInstall, the confirm button closes the dialog and passes the cached APK to
 * UpdateCenter.install.
 */
package com.garrotec.assistant.ui.update

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.UpdateCenter
import com.garrotec.assistant.data.UpdateInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onDismiss is reached from a tap outside the dialog, from the dismiss button, and just before
 * installing, so the caller must treat all three the same way.
 */
@Composable
fun UpdateAvailableDialog(
    context: Context,
    info: UpdateInfo,
    onDismiss: () -> Unit,
) {
    // Remembered so the state survives recomposition; it starts Idle and is the only input that
    // switches the body text and the confirm button.
    val state = remember { mutableStateOf<UpdateState>(UpdateState.Idle) }
    // The scope belongs to this composition, so the launched download coroutine is cancelled when
    // the dialog leaves the composition.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text("发现新版本 v${info.versionName}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.size(4.dp))
                Text(
                    "当前 v${UpdateCenter.currentVersionName(context)} · 新包 ${humanSize(info.size)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            }
        },
        text = {
            Column {
                // The notes block and its spacer appear only when the notes contain non-blank
                // text.
                if (info.notes.isNotBlank()) {
                    Text(info.notes, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                }
                when (val ui = state.value) {
                    is UpdateState.Idle -> Text(
                        "下载完成后会自动弹出安装界面，需手动点「安装」。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                    is UpdateState.Downloading -> {
                        // Guards against dividing by zero when the total is unknown; for example,
                        // 512 of 2048 gives 0.25, and a total of 0 gives 0.
                        val frac = if (ui.total > 0) ui.done.toFloat() / ui.total else 0f
                        Text(
                            "下载中 ${humanSize(ui.done)} / ${humanSize(ui.total)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The fraction is clamped to 0..1 in case the reported done count passes
                        // the total.
                        LinearProgressIndicator(
                            progress = { frac.coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    is UpdateState.ReadyToInstall -> Text(
                        "下载完成，可以安装了。",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    is UpdateState.Failed -> Text(
                        ui.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        },
        confirmButton = {
            when (state.value) {
                is UpdateState.ReadyToInstall -> TextButton(onClick = {
                    onDismiss()
                    runCatching { UpdateCenter.install(context, UpdateCenter.cachedApk(context)) }
                }) { Text("安装") }
                is UpdateState.Downloading -> TextButton(
                    onClick = {},
                ) { Text("下载中…") }
                else -> TextButton(onClick = { startDownload(context, info, scope, state) }) {
                    Text("下载并安装")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(if (state.value is UpdateState.Downloading) "后台继续" else "稍后")
            }
        },
    )
}

private fun startDownload(
    context: Context,
    info: UpdateInfo,
    scope: CoroutineScope,
    state: MutableState<UpdateState>,
) {
    // Without install permission, this opens the settings screen and sets Failed; the confirm
    // button's else branch still covers Failed, so the same button retries afterwards.
    if (!UpdateCenter.canInstallPackages(context)) {
        UpdateCenter.openInstallPermissionSettings(context)
        state.value = UpdateState.Failed("请先允许「安装未知应用」，再回来点下载")
        return
    }
    // Set before launching so the confirm button at once turns into its inert label; the total
    // starts from info.size until the first callback replaces it.
    state.value = UpdateState.Downloading(0, info.size)
    scope.launch {
        // runCatching turns a thrown download error into a Result, so the dialog moves to Failed
        // instead of staying in Downloading.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // Each progress callback replaces the state with fresh done and total counts,
                // which recomposes the progress text and bar.
                UpdateCenter.download(context, info) { done, total ->
                    state.value = UpdateState.Downloading(done, total)
                }
            }
        }
        // Success leads to ReadyToInstall; failure shows the exception message, or a generic text
        // when the message is null, followed by a manual-download hint.
        state.value = result.fold(
            onSuccess = { UpdateState.ReadyToInstall },
            onFailure = {
                UpdateState.Failed(
                    (it.message ?: "下载失败") +
                        "\n可到 updates.example 手动下载最新版",
                )
            },
        )
    }
}

/**
 * Uses 1024-based units, and zero or negative values read as unknown; for example, 524288 bytes
 * gives "512 KB", 3145728 gives "3.0 MB", and 500 bytes rounds to "0 KB".
 */
private fun humanSize(bytes: Long): String = when {
    bytes <= 0 -> "未知大小"
    bytes < 1024 * 1024 -> "%.0f KB".format(bytes / 1024f)
    else -> "${"%.1f".format(bytes / 1024f / 1024f)} MB"
}
