/*
 * Builds the header above the song list from the full list, the filtered list and five shared
 * states. It takes the year range and per-role counts from allSongs, and it checks the keyword,
 * role, collab and album states to decide whether any filter is active. The first row shows either
 * the match count or the total with its year span, next to a sort toggle that writes
 * sortDescState. The second row of role counts appears only when no filter is active.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.SongEntry

/**
 * 曲目列表头部——收录统计 / 匹配数 + 排序开关；无筛选时另显示作词 / 作曲 / 演唱的曲目数。
 *
 * 视觉调性：onSurface 低透明度
 */
@Composable
fun SongListHeaderItem(
    allSongs: List<SongEntry>,
    keywordState: MutableState<String>,
    roleFilterState: MutableState<String>,
    collabFilterState: MutableState<String>,
    albumFilterState: MutableState<String>,
    /** 筛选结果——用于 filter 激活时显示"匹配 N 首" */
    filteredSongs: List<SongEntry>,
    sortDescState: MutableState<Boolean>,
) {
    // On an empty list both ends fall back to empty strings, so the span text shows only the dash.
    val yearMin = allSongs.minOfOrNull { it.year } ?: ""
    val yearMax = allSongs.maxOfOrNull { it.year } ?: ""
    // The counts are cached for each allSongs instance and are recomputed only when that key
    // changes. The three flags are independent, so one song can add to several counts.
    val (lyricistCount, composerCount, singerCount) = remember(allSongs) {
        Triple(
            allSongs.count { it.isLyricist },
            allSongs.count { it.isComposer },
            allSongs.count { it.isSinger },
        )
    }
    // The keyword uses isNotBlank, so a whitespace-only keyword is not treated as a filter. The
    // other three states count as active for any non-empty string.
    val anyFilterActive = readKeyword(keywordState).isNotBlank() ||
        readRoleFilter(roleFilterState).isNotEmpty() ||
        readCollabFilter(collabFilterState).isNotEmpty() ||
        readAlbumFilter(albumFilterState).isNotEmpty()

    Column(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 2.dp),
    ) {
        // 行 1：收录统计 / 匹配数 + 排序开关
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // For example, 12 matches under a filter read "匹配 12 首". With no filter, 200 songs
            // from 1998 to 2020 read "收录 200 首 · 1998–2020".
            val rowText = if (anyFilterActive) {
                "匹配 ${filteredSongs.size} 首"
            } else {
                "收录 ${allSongs.size} 首 · ${yearMin}–${yearMax}"
            }
            Text(
                text = rowText,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The toggle only stores the new direction; this header never reorders filteredSongs
            // itself.
            val sortDesc = readSortDesc(sortDescState)
            com.garrotec.assistant.ui.common.SortToggle(
                sortDesc,
                { desc -> writeSortDesc(sortDescState, desc) },
            )
        }

        // 行 2：无筛选时显示各角色的曲目数
        if (!anyFilterActive) {
            // This row shows counts over allSongs, so it is hidden whenever the first row switches
            // to the filtered match count.
            Text(
                text = "作词 $lyricistCount · 作曲 $composerCount · 演唱 $singerCount",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 1,
            )
        }
    }
}
