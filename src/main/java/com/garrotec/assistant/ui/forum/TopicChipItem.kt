package com.garrotec.assistant.ui.forum

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

class TopicChipItem(
    private val items: List<String>,
    private val selectedTopic: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when neither the scope nor the index changed.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val topic = items.get(index)
            composer.startReplaceGroup(-1039810010)
            // Display text adds a leading hash. For example, topic "news" shows "#news".
            val label = "#" + topic
            // A chip is selected when its string equals the selected topic. An empty topic matches
            // only an empty selection.
            val selected = selectedTopic.value == topic
            composer.startReplaceGroup(-587726933)
            // Compared by equality, so an equal topic string keeps the remembered action.
            val topicChanged = composer.changed(topic)
            var selectAction = composer.rememberedValue()
            if (topicChanged || selectAction === Composer.Empty) {
                selectAction = { selectedTopic.value = topic }
                composer.updateRememberedValue(selectAction)
            }
            val onClick = selectAction as () -> Unit
            composer.endReplaceGroup()
            TopicChip(label, selected, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
