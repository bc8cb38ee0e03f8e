package com.garrotec.assistant.ui.tools

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garrotec.assistant.data.AppConfig
import kotlin.jvm.functions.Function2

/**
 * Countdown tab body. It depends only on config, so skipping leaves CountdownToolContent as last
 * drawn.
 */
internal class ToolsScreenLambda16_7(
    private val config: AppConfig,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Low bits 0b10 with a skipping composer means no input changed.
        if (composer.skipping && (changed and 0x3) == 0x2) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1280605227,changed,-0x1,"com.garrotec.assistant.ui.tools.ToolsScreen.<anonymous>.<anonymous> (ToolsScreen.kt:335)")
        }

        CountdownToolContent(config)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }

}
