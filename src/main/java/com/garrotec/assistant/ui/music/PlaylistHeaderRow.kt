/*
 * Lays out the playlist header. It reads keyword only to choose its wording, and writes the two
 * caller-owned flags for the calendar and the sort order.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.LiveTrack
import com.garrotec.assistant.ui.common.SortToggle

// 条数标签 + 日历按钮 + 排序开关
@Composable
internal fun PlaylistHeaderRow(
    shown: List<LiveTrack>,
    keyword: MutableState<String>,
    showCalendar: MutableState<Boolean>,
    sortDesc: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Counts the given list; a blank keyword labels it a total, otherwise a match count.
        // weight(1f) gives the label the spare width.
        Text(
            (if (keyword.value.isBlank()) "共 " else "匹配 ") + "${shown.size} 首",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            modifier = Modifier.weight(1f).padding(vertical = 6.dp)
        )
        // Only raises the flag; the caller shows the calendar.
        CalendarButton({ showCalendar.value = true })
        Spacer(Modifier.width(8.dp))
        // The toggle's new value goes straight into sortDesc.
        SortToggle(sortDesc.value, { sortDesc.value = it })
    }
}
