/*
 * Wraps DanmakuToolContent, feeding it the configured presets and the caller's text, style and
 * callbacks.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.runtime.Composable
import com.garrotec.assistant.data.AppConfig

@Composable
internal fun DanmakuContent(
    config: AppConfig,
    text: String,
    onTextSave: (String) -> Unit,
    style: DanmakuStyle,
    onStylePick: (DanmakuStyle) -> Unit,
    setBoardVisible: (Boolean) -> Unit,
) {
    // Starting the board only ever sets visibility to true.
    DanmakuToolContent(presets = config.danmakuPresets, text = text, onTextChange = onTextSave, style = style, onStyleChange = onStylePick, onStartBoard = { setBoardVisible(true) })
}
