/*
 * Renders a lazy-list item telling the user that nothing matched the current keyword, in medium
 * body text drawn at 60% opacity of the onSurface color.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SongNotFoundText(
    private val keyword: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading keyword.value here subscribes this item to that state, so the message updates as
        // the keyword changes.
        Text(
            text = "没找到「${keyword.value}」。试试更短的关键词，或换个写法。",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        )
    }
}
