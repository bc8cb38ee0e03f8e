package com.garrotec.assistant.ui.tools

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import kotlin.jvm.functions.Function2

/**
 * Body of the home-page picker: one row per profile. Each row closes the picker and opens that
 * profile.
 */
internal class ToolsScreenLambda14(
    private val context: Context,
    private val homePicker: MutableState<Boolean>,
    private val homeBili: MutableState<String>,
    private val homeDouyin: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skip the body when the composer allows skipping and the low two bits of changed are
        // 0b10. Those bits mean nothing here has changed.
        if (composer.skipping && (changed and 0x3) == 0x2) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1388933031,changed,-0x1,"com.garrotec.assistant.ui.tools.ToolsScreen.<anonymous> (ToolsScreen.kt:246)")
        }

        Column {
            // Closing the picker before jumping to the chosen profile page.
            val onBiliClick: () -> Unit = remember(context) {
                {
                    homePicker.value = false
                    // The id is read at click time, not at remember time, so edits to homeBili
                    // still arrive even though the lambda is keyed only on context.
                    context.openBiliApp(homeBili.value)
                }
            }
            val onDouyinClick: () -> Unit = remember(context) {
                {
                    homePicker.value = false
                    context.openDouyin(homeDouyin.value)
                }
            }
            HomeOptionRow("B站主页", "投稿 · 动态", iconColor = Color(0xFFFB7299), onClick = onBiliClick)
            HomeOptionRow("抖音主页", "作品 · 音乐", iconColor = Color(0xFF25C4D9), onClick = onDouyinClick)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }

}
