/*
 * Wraps Compose AnimatedContent in two containers that turn a PageAnim style into enter and exit
 * transitions. The tab container picks slide direction from whether the index grew. The page
 * container compares a caller-given depth with the depth saved after the previous switch. Each
 * remembers its spec lambda, so direction is worked out when a transition starts.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Tab 页切换动画容器：根据 [PageAnim] 选择过渡效果，索引变大时向左滑、变小时向右滑。
 */
@Composable
fun AnimatedTabContent(
    index: Int,
    style: PageAnim,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    // Remembered per style; the lambda runs on each index change inside the transition scope,
    // where initialState and targetState are the old and new tab indices.
    val transitionSpec: AnimatedContentTransitionScope<Int>.() -> ContentTransform = remember(style) {
        {
            // Example: going from tab 0 to 2 gives sign 1, so the new tab enters from one full
            // width to the right and the old one leaves to the left; going from 2 to 0 mirrors
            // this.
            val sign = if (targetState > initialState) 1 else -1
            when (style) {
                PageAnim.NONE ->
                    EnterTransition.None togetherWith ExitTransition.None
                PageAnim.CROSSFADE ->
                    fadeIn(tween(220)) togetherWith fadeOut(tween(160))
                PageAnim.SLIDE ->
                    slideInHorizontally(tween(260)) { sign * it } togetherWith
                        slideOutHorizontally(tween(260)) { -sign * it }
                PageAnim.SLIDE_FADE ->
                    (slideInHorizontally(tween(260)) { sign * it } + fadeIn(tween(220))) togetherWith
                        (slideOutHorizontally(tween(260)) { -sign * it } + fadeOut(tween(160)))
                PageAnim.SCALE ->
                    (fadeIn(tween(220)) + scaleIn(tween(260), initialScale = 0.92f)) togetherWith
                        (fadeOut(tween(160)) + scaleOut(tween(220), targetScale = 1.04f))
                // Offsets are fractions of content height: for a 1200 px page, the new tab starts
                // 120 px lower and the old one rises 100 px while fading.
                PageAnim.VERTICAL ->
                    (slideInVertically(tween(260)) { it / 10 } + fadeIn(tween(200))) togetherWith
                        (slideOutVertically(tween(260)) { -it / 12 } + fadeOut(tween(140)))
                // Only the incoming page scales; the outgoing one just fades, and faster than the
                // incoming fade.
                PageAnim.DEPTH ->
                    (fadeIn(tween(240)) + scaleIn(tween(300), initialScale = 0.96f)) togetherWith
                        fadeOut(tween(140))
            }
        }
    }
    AnimatedContent(
        targetState = index,
        modifier = modifier,
        transitionSpec = transitionSpec,
        label = "tab-switch",
    ) { i -> content(i) }
}

/** 页面切换动画容器：depth 不小于上一页时正向滑入，否则反向滑出。 */
@Composable
fun AnimatedPageSwitch(
    pageKey: Any,
    modifier: Modifier = Modifier,
    style: PageAnim = PageAnim.SLIDE_FADE,
    depth: Int = 0,
    content: @Composable (Any) -> Unit,
) {
    // Holds the depth of the page last shown; it is updated from an effect after each switch, not
    // during composition.
    val lastDepth = remember { mutableStateOf(depth) }
    val transitionSpec: AnimatedContentTransitionScope<Any>.() -> ContentTransform =
        remember(depth, style) {
            {
                // Equal depth counts as going deeper, so switching between pages at the same depth
                // slides forward, with the new page entering from the right.
                val goingDeeper = depth >= lastDepth.value
                val sign = if (goingDeeper) 1 else -1
                when (style) {
                    PageAnim.NONE -> EnterTransition.None togetherWith ExitTransition.None
                    PageAnim.CROSSFADE ->
                        fadeIn(tween(200)) togetherWith fadeOut(tween(140))
                    else ->
                        slideInHorizontally(tween(240)) { sign * it } togetherWith
                            slideOutHorizontally(tween(240)) { -sign * it }
                }
            }
        }
    AnimatedContent(
        targetState = pageKey,
        modifier = modifier,
        transitionSpec = transitionSpec,
        label = "page-switch",
    ) { key -> content(key) }
    // Keyed on pageKey, so it runs after each page change and saves the current depth for the next
    // comparison; a depth change without a key change is not recorded.
    LaunchedEffect(pageKey) { lastDepth.value = depth }
}
