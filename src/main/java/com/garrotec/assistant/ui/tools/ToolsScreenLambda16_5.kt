package com.garrotec.assistant.ui.tools

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garrotec.assistant.data.AppConfig
import kotlin.jvm.functions.Function2

/**
 * Danmaku tab body. It reads the saved text and style and passes write-back callbacks to
 * DanmakuToolContent.
 */
internal class ToolsScreenLambda16_5(
    private val config: AppConfig,
    private val danmakuText: MutableState<String>,
    private val danmakuStyle: MutableState<DanmakuStyle>,
    private val boardVisible: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (composer.skipping && (changed and 0x3) == 0x2) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2087607316,changed,-0x1,"com.garrotec.assistant.ui.tools.ToolsScreen.<anonymous>.<anonymous> (ToolsScreen.kt:324)")
        }

        val presets = config.danmakuPresets
        // Reading the values here means a change to danmakuText or danmakuStyle recomposes this
        // body with the new value.
        val text = danmakuText.value
        // Remembered without keys, so each callback instance persists across recompositions and
        // writes into the state holders it first captured.
        val onTextSave: (String) -> Unit = remember { { value: String -> danmakuText.value = value } }
        val style = danmakuStyle.value
        val onStylePick: (DanmakuStyle) -> Unit = remember { { value: DanmakuStyle -> danmakuStyle.value = value } }
        // Only ever sets the board visible. Nothing here sets it back to false.
        val onShowBoard: () -> Unit = remember { { boardVisible.value = true } }
        DanmakuToolContent(presets = presets, savedText = text, onTextSave = onTextSave, style = style, onStylePick = onStylePick, onShowBoard = onShowBoard)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }

}
