/*
 * Draws one chip per album name and keeps the chosen album in a caller-owned string state, so each
 * tap selects an album or clears it.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AlbumFilterChips(private val albumFilter: MutableState<String>) {

    @Composable
    fun FlowRowScope.Content() {
        for (albumName in AlbumNames) {
            // Selection is plain string equality, so duplicate names in AlbumNames would show as
            // selected together.
            FilterChip(
                selected = albumFilter.value == albumName,
                // Tapping the selected album again clears the filter
                onClick = { albumFilter.value = if (albumFilter.value == albumName) "" else albumName },
                label = albumName,
                selectedColor = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
