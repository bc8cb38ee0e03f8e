/*
 * Shows a clear icon that resets the shared search keyword to empty; the owning screen sees the
 * change through the same MutableState.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ClearKeywordButton(keyword: MutableState<String>) {
    // Hidden while the keyword is empty.
    if (keyword.value.isNotEmpty()) {
        IconButton(onClick = { keyword.value = "" }) {
            Icon(Icons.Filled.Close, contentDescription = "清除")
        }
    }
}
