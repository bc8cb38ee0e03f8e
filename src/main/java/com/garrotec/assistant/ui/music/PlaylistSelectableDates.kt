/*
 * Restricts a Material 3 date picker to the days and years present in the playlist data.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import com.garrotec.assistant.data.LiveTrack

class PlaylistSelectableDates(
    private val byDate: Map<String, List<LiveTrack>>,
    private val years: Set<Int>,
) : SelectableDates {
    /**
     * A day counts only if the string from millisToDate is a key of byDate.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    override fun isSelectableDate(utcTimeMillis: Long): Boolean =
        byDate.containsKey(millisToDate(utcTimeMillis))
    @OptIn(ExperimentalMaterial3Api::class)
    override fun isSelectableYear(year: Int): Boolean = year in years
}
