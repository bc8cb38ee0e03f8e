/*
 * Draws the chip that shows as selected while no topic is set, and tapping it clears the topic.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.AllTopicsItem(topic: MutableState<String?>) {
    TopicChip("全部话题", topic.value == null) { topic.value = null }
}
