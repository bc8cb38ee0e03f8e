/*
 * Builds the button text naming the full playlist with the size of the given list, e.g. 12 tracks
 * shows （12 首）.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.garrotec.assistant.data.LiveTrack

@Composable
internal fun PlaylistOpenButtonLabel(shown: List<LiveTrack>) {
    Text("网易云音乐 · 完整歌单（${shown.size} 首）", style = MaterialTheme.typography.bodyMedium)
}
