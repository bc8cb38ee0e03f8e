/*
 * Returns the FlowRow content for a song's metadata line. It shows the date on one unwrapped line,
 * then role chips. It adds an optional note tag, one tertiary-tinted tag per entry from
 * shownCollabs, and a 5sing tag when the platform equals "5sing".
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.garrotec.assistant.data.SongEntry

fun songMetaTags(song: SongEntry): @Composable (FlowRowScope.() -> Unit) = {
    Text(song.date, style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        maxLines = 1, softWrap = false)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The Row makes whatever RoleChips emits a single FlowRow item, so the chips wrap
        // together.
        RoleChips(song)
    }
    if (song.note.isNotBlank()) Tag(song.note, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
    shownCollabs(song).forEach { c ->
        Tag(collabTag(c), MaterialTheme.colorScheme.tertiary.copy(alpha = 0.14f), MaterialTheme.colorScheme.tertiary)
    }
    if (song.platform == "5sing")
        Tag("5sing", MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant)
}
