/*
 * Shows the live-replay label for a track's jump option.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrotec.assistant.data.LiveTrack

@Composable
private fun JumpOptionsReplayText(track: LiveTrack) {
    // Only a positive pi adds a part tag, e.g. pi = 2 gives P2.
    Text(
        if (track.pi > 0) "B站直播回放（P${track.pi}）" else "B站直播回放",
        style = MaterialTheme.typography.bodyLarge
    )
}
