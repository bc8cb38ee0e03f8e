/*
 * Paints a full-size gradient behind content in a BoxWithConstraints, using the constraints'
 * maximum pixel width and height. With flowBg on, the gradient runs diagonally and its endpoints
 * slide sideways as the animated gradient state changes. Otherwise the theme's bg colours are
 * drawn as a static gradient, and nothing is drawn when the first and last colours match.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

@Composable
internal fun BoxWithConstraintsScope.DanmakuBoardBackground(
    style: DanmakuStyle,
    theme: DanmakuTheme,
    gradient: State<Float>,
) {
    val maxWidthPx = constraints.maxWidth.toFloat()
    val maxHeightPx = constraints.maxHeight.toFloat()
    if (style.flowBg) {
        // A single-colour theme gets a default palette so the flowing gradient stays visible
        val flowColors = if (theme.bg.first() == theme.bg.last()) listOf(
            androidx.compose.ui.graphics.Color(0xFF0F2027),
            androidx.compose.ui.graphics.Color(0xFF2C5364),
            androidx.compose.ui.graphics.Color(0xFF6A11CB),
            androidx.compose.ui.graphics.Color(0xFF2C5364),
        ) else listOf(theme.bg.first(), theme.bg.last(), theme.bg.first())
        // A gradient value of 0.5 gives no shift, while 0 and 1 move both endpoints 0.8 of the
        // width left or right. Reading the state's value here makes the background recompose as
        // the animation runs.
        val shift = (gradient.value - 0.5f) * maxWidthPx * 1.6f
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        flowColors,
                        start = androidx.compose.ui.geometry.Offset(shift - maxWidthPx * 0.5f, 0f),
                        end = androidx.compose.ui.geometry.Offset(shift + maxWidthPx * 1.2f, maxHeightPx),
                    )
                )
        )
    } else if (theme.bg.first() != theme.bg.last()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(theme.bg))
        )
    }
}
