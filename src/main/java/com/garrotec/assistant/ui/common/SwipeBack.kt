/*
 * Adds an edge-swipe back gesture to a Compose modifier. It acts only when both the gesture
 * setting and enabled are true. A horizontal drag that starts within 40dp of the left edge sums
 * its movement, and releasing it after 90dp or more calls onBack.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.UiSettings

/**
 * 全局侧滑返回。同时满足：
 *   1) 开关开启（[UiSettings.gestureNav]）；
 *   2) 本 modifier 的 [enabled] 为 true；
 * 才会处理手势。手势从左边缘（≤40dp）向右滑动超过 90dp 时触发 [onBack]。
 *
 * 没启用时直接返回原 modifier，不挂任何手势处理。
 */
@Composable
fun Modifier.swipeBack(enabled: Boolean = true, onBack: () -> Unit): Modifier {
    val ctx = LocalContext.current
    // The setting is read once and remembered, so a later change only takes effect after this call
    // leaves and re-enters composition.
    val gesture = remember { UiSettings.gestureNav(ctx) }
    if (!enabled || !gesture) return this

    val density = LocalDensity.current
    val startPx = with(density) { 40.dp.toPx() }
    val distPx = with(density) { 90.dp.toPx() }

    return this.pointerInput(onBack, gesture) {
        var startX = 0f
        var dx = 0f
        detectHorizontalDragGestures(
            onDragStart = { startX = it.x; dx = 0f },
            onDragEnd = {
                if (startX <= startPx && dx >= distPx) onBack()
                dx = 0f
            },
            onDragCancel = { dx = 0f },
            onHorizontalDrag = { change, amount ->
                // 只有从左缘起始的手势才累计位移并消费事件。
                if (startX <= startPx) {
                    // dx sums signed amounts, so moving left subtracts: right 100dp then back 20dp
                    // leaves 80dp, below the 90dp threshold, and onBack is not called.
                    dx += amount
                    change.consume()
                }
            },
        )
    }
}
