/*
 * Builds a click callback that stores the given track in the shared picked state.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.runtime.MutableState
import com.garrotec.assistant.data.LiveTrack

internal fun PickTrackAction(track: LiveTrack, picked: MutableState<LiveTrack?>): () -> Unit {
    return { picked.value = track }
}
