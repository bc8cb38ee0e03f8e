package com.garrotec.assistant.ui.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.garrotec.assistant.data.SongEntry

/**
 * Renders one song row; clicking it stores that song in detailSong so observers can show details.
 */
private class SongItemContent(
    private val items: List<SongEntry>,
    private val detailSong: MutableState<SongEntry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index comes from the lazy list and must lie within items.
        val song = items[index]
        // The click handler is remembered per song so it is only rebuilt when the song changes.
        val onClick = remember(song) { { detailSong.value = song } }
        SongRow(song = song, onClick = onClick)
    }
}
