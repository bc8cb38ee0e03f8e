package com.garrotec.assistant.ui.tools

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.ui.common.GroupList
import kotlin.jvm.functions.Function2

/**
 * Group list tab body. It passes config.groups through, so the list shown is whatever config
 * holds.
 */
internal class ToolsScreenLambda16_9(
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
                -353850474,changed,-0x1,"com.garrotec.assistant.ui.tools.ToolsScreen.<anonymous>.<anonymous> (ToolsScreen.kt:339)")
        }

        GroupList(config.groups)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }

}
