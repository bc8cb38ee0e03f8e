/*
 * Draws the topic at an index as a hash-prefixed chip, selected when it equals the shared state.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.TopicChipItem(
    items: List<String>,
    index: Int,
    selectedTopic: MutableState<String?>,
) {
    val topic = items[index]
    val label = "#" + topic
    val selected = selectedTopic.value == topic
    // Rebuilt only when the topic changes, not on every recomposition.
    val onClick = remember(topic) { SelectTopicAction(topic, selectedTopic) }
    TopicChip(label, selected, onClick)
}
