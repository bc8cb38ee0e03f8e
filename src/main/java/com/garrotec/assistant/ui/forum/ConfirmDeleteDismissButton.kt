/*
 * Draws the cancel button for the delete confirmation dialog.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 确认删除弹窗里的按钮，点击后关闭确认弹窗。 */
@Composable
internal fun ConfirmDeleteDismissButton(
    confirmDelete: MutableState<Boolean>,
) {
        // Only the shared flag is cleared, so nothing gets deleted here.
        TextButton(onClick = { confirmDelete.value = false }) { Text("取消") }
}
