/*
 * Shows NiaohanContent with a link opener that hands each URL to the platform UriHandler.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.UriHandler

@Composable
internal fun NiaohanTabContent(animatedContentScope: AnimatedContentScope, uriHandler: UriHandler) {
    // Failures to open the link are swallowed.
    val onUrlOpen: (String) -> Unit = remember(animatedContentScope, uriHandler) {
        { url ->
            runCatching { uriHandler.openUri(url) }
        }
    }
    // The opener is rebuilt whenever animatedContentScope or uriHandler changes, as both are
    // remember keys.
    NiaohanContent(onUrlOpen)
}
