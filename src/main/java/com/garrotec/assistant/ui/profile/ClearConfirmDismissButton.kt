/*
 * Renders a text button labeled 取消 (cancel) that hides the clear-confirmation prompt by writing
 * false into the caller-owned showClearConfirm flag.
 */
package com.garrotec.assistant.ui.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ClearConfirmDismissButton(showClearConfirm: MutableState<Boolean>) {
    TextButton(onClick = { showClearConfirm.value = false }) {
        Text("取消")
    }
}
