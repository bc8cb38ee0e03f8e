/*
 * Shows a clear button at the end of the search field while the keyword is non-empty; tapping it
 * writes an empty keyword, and that recomposition hides the button again.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 搜索框尾部的清空按钮，仅在关键词非空时显示 */
@Composable
internal fun SearchClearIconContent(
    keywordState: MutableState<String>,
) {
    // Any character counts here, even whitespace, so a space-only keyword still shows the button
    // even though the header treats it as no filter.
    if (readKeyword(keywordState).length > 0) {
        IconButton(
            onClick = { writeKeyword(keywordState, "") },
        ) {
            Icon(Icons.Default.Clear, contentDescription = null)
        }
    }
}
