/*
 * Shows a full-width outlined button that opens the radio playlist for the meta's radioId. Its
 * label carries the count of tracks currently shown.
 */
package com.garrotec.assistant.ui.music

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.ExtraCatalogs
import com.garrotec.assistant.data.LiveTrack

// 网易云电台按钮：打开目标电台的完整歌单
@Composable
internal fun PlaylistOpenButton(context: Context, meta: ExtraCatalogs.LiveMeta, shown: List<LiveTrack>) {
    // The shown list only feeds the label count; the opened playlist depends on radioId alone.
    OutlinedButton(
        onClick = { openRadioPlaylist(context, meta.radioId) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)
    ) { PlaylistOpenButtonLabel(shown) }
}
