/*
 * Builds the listen button's row content, showing "暂无平台" when the platform list is empty;
 * PlatformButtonLabel applies it to its RowScope.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun listenButtonLabel(available: List<PlatformOption>): @Composable (RowScope.() -> Unit) = {
    Text(if (available.isEmpty()) "暂无平台" else "去听歌")
}

/** “去听歌”按钮的文字 */
@Composable
fun RowScope.PlatformButtonLabel(available: List<PlatformOption>) = listenButtonLabel(available)(this)
