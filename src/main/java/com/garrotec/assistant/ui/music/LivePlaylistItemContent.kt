/*
 * Renders the playlist row at a given index, pairing its track with an action that picks it into
 * the shared picked state.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garrotec.assistant.data.LiveTrack

class LivePlaylistItemContent(
    private val items: List<LiveTrack>,
    private val picked: MutableState<LiveTrack?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        // remember(t) keeps one PickTrackAction per track across recompositions and creates a new
        // one only when the track at this index changes.
        LiveTrackRow(
            t,
            remember(t) { PickTrackAction(t, picked) },
        )
    }
}
