/*
 * Draws a bold header for a date group of tracks, with the date and the group's track count.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.LiveTrack

@Composable
internal fun DateHeader(date: String, list: List<LiveTrack>) {
    // Blank or whitespace-only dates fall back to a fixed unknown-date label; a group of 3 tracks
    // shows （3） after the label.
    val label = if (date.isBlank()) "日期未知" else date
    Text(
        "$label（${list.size}）",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp)
    )
}
