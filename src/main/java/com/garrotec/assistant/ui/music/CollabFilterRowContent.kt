/*
 * Draws one single-select filter chip for each entry of CollabChips inside a flow row. All chips
 * share one string state that holds the selected chip key, and an empty string means no chip is
 * selected. Each click goes through onChipClick, which reads the current key before writing the
 * new one.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 合作筛选行：每个 CollabChip 一个单选 chip */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CollabFilterRowContent(
    collabFilterState: MutableState<String>,
) {
    for (chip in CollabChips) {
        val label = chip.label
        // A chip counts as selected when the stored key equals its key, so all chips rebuild their
        // selected flag whenever the shared state changes.
        val selected = readCollabFilter(collabFilterState) == chip.key
        val color = MaterialTheme.colorScheme.tertiary
        FilterChip(label, selected, color, { onChipClick(collabFilterState, chip) })
    }
}

/** 再次点击已选中的 chip 时清空筛选，否则切换到该 chip */
private fun onChipClick(collabFilterState: MutableState<String>, chip: CollabChip) {
    // If the state holds "a", clicking chip "a" writes "" and clicking chip "b" writes "b".
    writeCollabFilter(
        collabFilterState,
        if (readCollabFilter(collabFilterState) == chip.key) "" else chip.key,
    )
}
