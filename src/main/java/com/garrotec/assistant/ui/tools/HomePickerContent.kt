/*
 * Shows a column with one home-profile row per platform; a click clears homePicker, then opens the
 * matching app with the current homeBili or homeDouyin value.
 */
package com.garrotec.assistant.ui.tools

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun HomePickerContent(
    context: Context,
    homePicker: MutableState<Boolean>,
    homeBili: MutableState<String>,
    homeDouyin: MutableState<String>,
) {
    Column {
        // Closing the picker before jumping to the chosen profile page.
        val onBiliClick: () -> Unit = remember(context) {
            {
                homePicker.value = false
                openBiliApp(context, homeBili.value)
            }
        }
        val onDouyinClick: () -> Unit = remember(context) {
            {
                homePicker.value = false
                openDouyin(context, homeDouyin.value)
            }
        }
        HomeOptionRow("B站主页", "投稿 · 动态", tint = Color(0xFFFB7299), onClick = onBiliClick)
        HomeOptionRow("抖音主页", "作品 · 音乐", tint = Color(0xFF25C4D9), onClick = onDouyinClick)
    }
}
