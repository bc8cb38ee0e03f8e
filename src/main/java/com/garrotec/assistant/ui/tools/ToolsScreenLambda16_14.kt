package com.garrotec.assistant.ui.tools

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.UriHandler
import kotlin.jvm.functions.Function2

/**
 * Body that hands NiaohanContent a callback for opening links through the platform URI handler.
 */
internal class ToolsScreenLambda16_14(
    private val thisAnimatedContent: AnimatedContentScope,
    private val uriHandler: UriHandler,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if (composer.skipping && (changed and 0x3) == 0x2) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1868553511,changed,-0x1,"com.garrotec.assistant.ui.tools.ToolsScreen.<anonymous>.<anonymous> (ToolsScreen.kt:351)")
        }

        // Failures to open the link are swallowed.
        val onUrlOpen: (String) -> Unit = remember(thisAnimatedContent, uriHandler) {
            { url ->
                runCatching { uriHandler.openUri(url) }
            }
        }
        // Links open only through onUrlOpen, never by calling uriHandler directly.
        NiaohanContent(onUrlOpen)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }

}
