/*
 * Confirm button for the playlist date picker: a click hides the calendar and scrolls the list to
 * the selected day's header.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CalendarConfirmButton(
    private val dateHeaderIndex: Map<String, Int>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val showCalendar: MutableState<Boolean>,
    private val selectedDate: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = { showCalendar.value = false
                selectedDate.value?.let { day -> dateHeaderIndex[day]?.let { idx ->
                    scope.launch { listState.scrollToItem(idx) }
                } } },
            content = { Text("确定") },
        )
    }
}
