/*
 * Confirms the UID dialog: a click saves the typed value as the custom UID, recomputes the shared
 * effective UID from LiveSettings using config.up.uid, and hides the dialog.
 */
package com.garrotec.assistant.ui.live

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.LiveSettings
import kotlin.text.toLongOrNull

/** UID 设置对话框的确认按钮 */
internal class UidDialogConfirmButton(
    private val context: Context,
    private val config: AppConfig,
    private val inputState: MutableState<String>,
    private val effectiveUidState: MutableState<Long>,
    private val showUidDialogState: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Empty or non-numeric text such as "abc" saves 0L, while "123" saves 123. Saving comes
        // before effectiveUid so the refresh reads the new value.
        TextButton(onClick = {
            val uid = inputState.value.toLongOrNull() ?: 0L
            LiveSettings.setCustomUid(context, uid)
            effectiveUidState.value = LiveSettings.effectiveUid(context, config.up.uid)
            showUidDialogState.value = false
        }) { Text("确定") }
    }
}
