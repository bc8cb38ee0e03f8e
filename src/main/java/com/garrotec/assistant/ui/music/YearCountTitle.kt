/*
 * Renders a bold, primary-colored heading for one year inside a lazy list, showing the year
 * followed by how many songs were passed in for it.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garrotec.assistant.data.SongEntry

private class YearCountTitle(
    private val year: String,
    private val songs: List<SongEntry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The count is songs.size in full-width brackets, so a year of 2019 with three songs reads
        // 2019（3）.
        Text(
            text = "$year（${songs.size}）",
            modifier = Modifier.padding(start = 20.dp, top = 14.dp, end = 0.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}
