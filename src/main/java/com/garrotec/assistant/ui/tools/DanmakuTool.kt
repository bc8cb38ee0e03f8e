/*
 * Provides a text-board tool: an editing card with a live preview, and a full-screen landscape
 * board that shows the entered lines in a chosen color theme, size, weight, blink and
 * moving-gradient background. DanmakuToolContent holds no state of its own; every edit goes out
 * through onTextChange or onStyleChange as a new DanmakuStyle copy, and the caller feeds the
 * values back in. DanmakuPreview and DanmakuBoard draw the same layers in the same way: a base
 * color, an optional gradient, then centered single-line text. The preview scales the font down
 * and fits a 16:9 box. DanmakuBoard takes over the window while it is in the composition and
 * restores it on disposal. A horizontal swipe that starts near a side edge calls onDismiss.
 */
package com.garrotec.assistant.ui.tools

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Stateless editor card: every control reads from text or style and reports changes upward, so
 * nothing changes on screen until the caller passes the new values back.
 */
@Composable
fun DanmakuToolContent(
    presets: List<String>,
    text: String,
    onTextChange: (String) -> Unit,
    style: DanmakuStyle,
    onStyleChange: (DanmakuStyle) -> Unit,
    onStartBoard: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Typed or pasted input is cut to its first 120 characters, not rejected, so a
            // 200-character paste keeps only its first 120; preset buttons bypass this cap.
            OutlinedTextField(
                value = text,
                onValueChange = { onTextChange(it.take(120)) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("弹幕内容") },
                placeholder = { Text("输入要显示的文字") },
                maxLines = 4,
                minLines = 2,
            )

            // The spacer sits inside the check, so an empty preset list leaves no gap above the
            // preview.
            if (presets.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A preset tap replaces the whole text rather than appending to it.
                    presets.forEach { preset ->
                        Button(onClick = { onTextChange(preset) }) { Text(preset) }
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("预览（横屏效果）", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            DanmakuPreview(text = text, style = style)

            Spacer(Modifier.height(12.dp))
            Text("颜色", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The stored theme is the swatch's position in DanmakuTheme.entries, so reordering
                // the enum changes which colors an existing style shows; unselected swatches get a
                // zero-width border.
                DanmakuTheme.entries.forEachIndexed { index, theme ->
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(theme.bg.first())
                            .border(
                                if (style.theme == index) 2.dp else 0.dp,
                                MaterialTheme.colorScheme.primary,
                                CircleShape,
                            )
                            .clickable { onStyleChange(style.copy(theme = index)) },
                    )
                }
            }

            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            ) {
                Text("字号", modifier = Modifier.width(48.dp), style = MaterialTheme.typography.labelLarge)
                // The slider hands the raw float through, and the label beside it truncates, so a
                // value of 87.9 is shown as 87; the 24..160 range bounds only what this slider can
                // produce.
                Slider(
                    value = style.fontSize,
                    onValueChange = { onStyleChange(style.copy(fontSize = it)) },
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    valueRange = 24f..160f,
                )
                Text(
                    text = style.fontSize.toInt().toString(),
                    modifier = Modifier.width(40.dp),
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.End,
                )
            }

            // Each row flips exactly one Boolean of the style through copy, leaving the other
            // fields as they were.
            SwitchRow("加粗字体", style.bold) { onStyleChange(style.copy(bold = it)) }
            SwitchRow("文字闪烁", style.blink) { onStyleChange(style.copy(blink = it)) }
            SwitchRow("播放界面常亮", style.keepOn) { onStyleChange(style.copy(keepOn = it)) }
            SwitchRow("流光背景", style.flowBg) { onStyleChange(style.copy(flowBg = it)) }

            Spacer(Modifier.height(12.dp))
            // Starting the board is left entirely to the caller; this card only reports the tap.
            Button(onClick = onStartBoard, modifier = Modifier.fillMaxWidth()) { Text("开始播放") }
            Spacer(Modifier.height(8.dp))
            Text(
                "进入后自动横屏；屏幕亮度调高效果更好；从屏幕边缘滑动返回。",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Miniature of DanmakuBoard, using the same layers, gradient math and line handling, inside a 16:9
 * box.
 */
@Composable
private fun DanmakuPreview(text: String, style: DanmakuStyle) {
    // An out-of-range theme index falls back to BlackWhite instead of throwing, so a stored index
    // of 9 with fewer entries still renders.
    val theme = DanmakuTheme.entries.getOrElse(style.theme) { DanmakuTheme.BlackWhite }
    // The font is scaled to about a third and never drops below 9 sp: size 24 gives 8.16, raised
    // to 9, and 160 gives 54.4.
    val previewFontSize = (style.fontSize * 0.34f).coerceAtLeast(9f)
    // Runs 0 to 1 over 9 s and then back again because of Reverse, so the gradient sweeps one way
    // and returns instead of jumping.
    val flowProgress by rememberInfiniteTransition(label = "previewFlow").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "previewFlowProgress",
    )
    // With blink off, the target equals the initial value, so the animation keeps running but
    // alpha stays at 1; with blink on, one full fade out and in takes 1.4 s.
    val previewBlinkAlpha by rememberInfiniteTransition(label = "previewBlink").animateFloat(
        initialValue = 1f,
        targetValue = if (style.blink) 0.15f else 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "previewBlinkAlpha",
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(12.dp))
            .background(theme.bg.first()),
        contentAlignment = Alignment.Center,
    ) {
        // Pixel width and height are needed because gradient offsets are in pixels, not dp.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val boxWidthPx = constraints.maxWidth.toFloat()
            val boxHeightPx = constraints.maxHeight.toFloat()

            if (style.flowBg) {
                // A theme whose first and last background colors match would give a flat gradient,
                // so a fixed four-color palette is used; otherwise first, last, first makes both
                // ends of the sweep the same color.
                val flowColors = if (theme.bg.first() == theme.bg.last()) {
                    listOf(
                        Color(0xFF0F2027),
                        Color(0xFF2C5364),
                        Color(0xFF6A11CB),
                        Color(0xFF2C5364),
                    )
                } else {
                    listOf(theme.bg.first(), theme.bg.last(), theme.bg.first())
                }
                // Shift runs from -0.8 to +0.8 box widths. With a width of 1000, progress 0 puts
                // start.x at -1300 and end.x at 400, and progress 1 puts start.x at 300 and end.x
                // at 2000, so the diagonal band slides fully across.
                val shift = (flowProgress - 0.5f) * boxWidthPx * 1.6f
                val flowBrush = Brush.linearGradient(
                    colors = flowColors,
                    start = Offset(shift - boxWidthPx * 0.5f, 0f),
                    end = Offset(shift + boxWidthPx * 1.2f, boxHeightPx),
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(flowBrush),
                )
            } else if (theme.bg.first() != theme.bg.last()) {
                // A static gradient is drawn only when the theme's ends differ; a single-color
                // theme is already covered by the outer Box background.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(theme.bg)),
                )
            }

            // Blank lines are dropped, so "A\n\nB" gives two lines; all-blank text becomes one
            // space, which keeps the text column at one line's height.
            val lines = text.split("\n").filter { it.isNotBlank() }.ifEmpty { listOf(" ") }
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Unbounded width with no wrapping keeps each line on one row; a line wider than
                // the box overflows equally on both sides, and the rounded clip cuts it off.
                lines.forEach { line ->
                    Text(
                        text = line,
                        modifier = Modifier
                            .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                            .graphicsLayer { alpha = if (style.blink) previewBlinkAlpha else 1f },
                        color = theme.fg,
                        fontSize = previewFontSize.sp,
                        fontWeight = if (style.bold) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/**
 * The whole row is clickable and sends the negated value, while the Switch itself sends its own
 * new value, so tapping either one toggles the flag.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Full-screen display. While composed it forces sensor landscape, hides the system bars, reports
 * fullscreen to the caller and can keep the screen on; all of this is undone when it leaves the
 * composition.
 */
@Composable
fun DanmakuBoard(
    text: String,
    style: DanmakuStyle,
    onDismiss: () -> Unit,
    onFullscreenChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    // When the context is not itself an Activity, this is null and the window steps are skipped,
    // but onFullscreenChange is still called both ways.
    val activity = context as? Activity
    val theme = DanmakuTheme.entries.getOrElse(style.theme) { DanmakuTheme.BlackWhite }

    // Keyed on keepOn, so toggling it while shown disposes the old setup (restoring orientation,
    // bars and flag) before a new run captures the orientation again.
    DisposableEffect(activity, style.keepOn) {
        val previousOrientation = activity?.requestedOrientation
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        onFullscreenChange(true)

        val window = activity?.window
        val controller: WindowInsetsControllerCompat? = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Hidden bars can be pulled back briefly with a swipe and then hide again on their own.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        if (style.keepOn) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Uses the keepOn value captured by this run, so it clears the flag only if this same run
        // added it.
        onDispose {
            if (style.keepOn) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            controller?.show(WindowInsetsCompat.Type.systemBars())
            onFullscreenChange(false)
            activity?.requestedOrientation =
                previousOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    // Same timing as the preview's animations, so the preview's motion matches the board's.
    val flowProgress by rememberInfiniteTransition(label = "flow").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "flowProgress",
    )
    val blinkAlpha by rememberInfiniteTransition(label = "blink").animateFloat(
        initialValue = 1f,
        targetValue = if (style.blink) 0.15f else 1f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "blinkAlpha",
    )
    // Cached on text alone, so style-only recompositions, such as every blink frame, do not split
    // the string again.
    val lines = remember(text) {
        text.split("\n").filter { it.isNotBlank() }.ifEmpty { listOf(" ") }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(theme.bg.first())
            .pointerInput(Unit) {
                // Both variables live inside this pointer-input coroutine and are reset on every
                // start, end and cancel. A drag counts only if it begins within 90 px of the left
                // or right edge, and it dismisses only if its net travel exceeds 120 px either
                // way: starting at x=40 and moving 150 px dismisses, while starting at x=500 does
                // nothing.
                var startedFromEdge = false
                var totalDrag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        startedFromEdge = offset.x < 90f || offset.x > size.width - 90f
                        totalDrag = 0f
                    },
                    onDragEnd = {
                        if (startedFromEdge && kotlin.math.abs(totalDrag) > 120f) onDismiss()
                        startedFromEdge = false
                        totalDrag = 0f
                    },
                    onDragCancel = {
                        startedFromEdge = false
                        totalDrag = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        if (startedFromEdge) {
                            // Only edge-started drags are consumed; other horizontal drags are
                            // left unconsumed.
                            change.consume()
                            totalDrag += dragAmount
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The background layers sit in this box, and the text Column is a later sibling, so the
        // text is drawn over the gradient.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val boxWidthPx = constraints.maxWidth.toFloat()
            val boxHeightPx = constraints.maxHeight.toFloat()

            if (style.flowBg) {
                val flowColors = if (theme.bg.first() == theme.bg.last()) {
                    listOf(
                        Color(0xFF0F2027),
                        Color(0xFF2C5364),
                        Color(0xFF6A11CB),
                        Color(0xFF2C5364),
                    )
                } else {
                    listOf(theme.bg.first(), theme.bg.last(), theme.bg.first())
                }
                val shift = (flowProgress - 0.5f) * boxWidthPx * 1.6f
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                colors = flowColors,
                                start = Offset(shift - boxWidthPx * 0.5f, 0f),
                                end = Offset(shift + boxWidthPx * 1.2f, boxHeightPx),
                            ),
                        ),
                )
            } else if (theme.bg.first() != theme.bg.last()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.linearGradient(theme.bg)),
                )
            }
        }

        // Centered by the outer Box's contentAlignment, with the full unscaled fontSize in sp;
        // long lines overflow the screen edges instead of wrapping, as in the preview.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            lines.forEach { line ->
                Text(
                    text = line,
                    modifier = Modifier
                        .wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)
                        .graphicsLayer { alpha = if (style.blink) blinkAlpha else 1f },
                    color = theme.fg,
                    fontSize = style.fontSize.sp,
                    fontWeight = if (style.bold) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
