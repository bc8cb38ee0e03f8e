/*
 * Draws a scrollbar for a LazyListState that the user can drag or tap to jump the list, plus a
 * chip that switches between two time-sort orders. The bar turns the first visible item's index
 * and partial offset into a 0..1 fraction. It paints the track, the thumb and an optional label
 * bubble on a Canvas, and overlays a narrow touch strip. Drags and taps on that strip map a track
 * position to an item index through targetIndex. While a drag is in progress the thumb follows the
 * finger, and the list only scrolls when the drag ends; before each new scroll, the previous
 * scroll job is cancelled.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun DraggableScrollBar(state: LazyListState, labelForIndex: (Int) -> String = { "" }, modifier: Modifier = Modifier) {
    val layoutInfo by remember { derivedStateOf { state.layoutInfo } }
    val total = layoutInfo.totalItemsCount
    val visible = layoutInfo.visibleItemsInfo.size
    // The bar is not drawn when the list is empty, nothing is laid out, or every item is already
    // visible, because then there is nothing to scroll.
    if (total <= 0 || visible <= 0 || visible >= total) return

    val scope = rememberCoroutineScope()
    var dragging by remember { mutableStateOf(false) }
    var dragFraction by remember { mutableStateOf(0f) }
    var scrollJob by remember { mutableStateOf<Job?>(null) }
    // This is the highest first-visible index the list is assumed to reach. The floor of 1
    // prevents division by zero below. For example, 100 items with 10 visible give 90.
    val maxIndex = (total - visible).coerceAtLeast(1)
    // Index of the first visible item plus the fraction of it scrolled off the top (its offset is
    // then negative)
    val currentScroll = remember(layoutInfo) {
        val first = layoutInfo.visibleItemsInfo.firstOrNull()
        (first?.index ?: 0) + (-(first?.offset ?: 0).toFloat() / (first?.size ?: 1).coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    // For example, if item 45 is first and half scrolled off (offset -30, size 60), currentScroll
    // is 45.5; with maxIndex 90 the fraction is about 0.506.
    val scrollFraction = (currentScroll / maxIndex).coerceIn(0f, 1f)
    // During a drag the thumb tracks the finger instead of the list, because the list stays still
    // until the drag ends.
    val fraction = if (dragging) dragFraction else scrollFraction
    // A label is requested only while dragging; -1, and likewise a blank label, means no bubble is
    // drawn.
    val labelIndex = if (dragging) targetIndex(maxIndex, dragFraction) else -1
    val label = if (labelIndex >= 0) labelForIndex(labelIndex) else ""
    val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)
    val thumbColor = MaterialTheme.colorScheme.primary.copy(alpha = if (dragging) 0.85f else 0.45f)
    val bubbleTextColor = MaterialTheme.colorScheme.onPrimary
    val bubbleFill = MaterialTheme.colorScheme.primary
    // The 120dp width leaves room for the label bubble to the left of the thumb; only the 20dp
    // strip at the right edge receives touches.
    BoxWithConstraints(modifier.fillMaxHeight().width(120.dp)) {
        val density = LocalDensity.current
        val trackHeight = constraints.maxHeight.toFloat()
        // The thumb is proportional to visible/total but never below 5% of the track or 28dp. For
        // example, 10 of 100 items on a 1000px track gives 100px.
        val thumbHeight = ((visible.toFloat() / total).coerceIn(0.05f, 1f) * trackHeight).coerceAtLeast(with(density) { 28.dp.toPx() })
        // The thumb travels over the track height minus its own height, so fraction 1 puts its
        // bottom edge at the bottom of the track.
        val thumbOffset = (trackHeight - thumbHeight).coerceAtLeast(0f) * fraction
        val textMeasurer = rememberTextMeasurer()

        Canvas(Modifier.fillMaxSize()) {
            // The thumb widens from 4dp to 5dp while dragging and sits 8dp in from the right edge.
            val w = (if (dragging) 5f else 4f).dp.toPx()
            val x = size.width - 8.dp.toPx() - w
            drawRoundRect(trackColor, topLeft = Offset(x, 0f), size = Size(w, size.height), cornerRadius = CornerRadius(w / 2f))
            drawRoundRect(thumbColor, topLeft = Offset(x, thumbOffset), size = Size(w, thumbHeight), cornerRadius = CornerRadius(w / 2f))
            if (label.isNotBlank()) {
                val textLayout = textMeasurer.measure(
                    AnnotatedString(label),
                    TextStyle(color = bubbleTextColor, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                )
                val hPad = 10.dp.toPx()
                val vPad = 5.dp.toPx()
                val bw = textLayout.size.width + hPad * 2
                val bh = textLayout.size.height + vPad * 2
                // The bubble sits just left of the thumb and is pinned to the canvas's left edge
                // if it is wider than the space available.
                val bx = (x - bw).coerceAtLeast(0f)
                // The bubble is centred vertically on the thumb and clamped so it stays inside the
                // canvas; if it is taller than the canvas, it is pinned to the top.
                val by = (thumbOffset + thumbHeight / 2f - bh / 2f).coerceIn(0f, (size.height - bh).coerceAtLeast(0f))
                drawRoundRect(bubbleFill, topLeft = Offset(bx, by), size = Size(bw, bh), cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()))
                drawText(textLayout, topLeft = Offset(bx + hPad, by + vPad))
            }
        }
        Box(
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(20.dp).systemGestureExclusion().pointerInput(total, visible) {
                detectVerticalDragGestures(
                    onDragStart = { dragging = true },
                    onVerticalDrag = { change, _ -> change.consume(); dragFraction = (change.position.y / size.height).coerceIn(0f, 1f) },
                    onDragEnd = {
                        val index = targetIndex(maxIndex, dragFraction)
                        dragging = false
                        scrollJob?.cancel()
                        scrollJob = scope.launch { state.scrollToItem(index) }
                    },
                    onDragCancel = { dragging = false },
                )
            }.pointerInput(total, visible) {
                // A tap jumps straight to the tapped position without entering drag mode, so no
                // label is shown.
                detectTapGestures { position -> val index = targetIndex(maxIndex, position.y / size.height); scrollJob?.cancel(); scrollJob = scope.launch { state.scrollToItem(index) } }
            },
        )
    }
}

/**
 * Shows the current order as a tinted chip. Tapping the chip opens a menu listing both orders,
 * with the current one in bold primary colour. Choosing an entry closes the menu and calls
 * onToggle with true for descending, even if that order is already selected.
 */
@Composable
fun SortToggle(descending: Boolean, onToggle: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier.clip(RoundedCornerShape(7.dp)).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)).clickable { expanded = true }.padding(start = 10.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = if (descending) "时间倒序" else "时间正序", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
            Icon(Icons.Filled.ArrowDropDown, contentDescription = "切换排序", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(16.dp))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // false pairs with the ascending label and true with the descending one, matching the
            // chip text above.
            listOf(false to "时间正序", true to "时间倒序").forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label, color = if (descending == value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium, fontWeight = if (descending == value) FontWeight.Bold else FontWeight.Normal) }, onClick = { expanded = false; onToggle(value) })
            }
        }
    }
}

// Maps a 0..1 track position to an item index in 0..maxIndex
private fun targetIndex(maxIndex: Int, fraction: Float): Int = (maxIndex.toFloat() * fraction.coerceIn(0f, 1f)).roundToInt().coerceIn(0, maxIndex)
