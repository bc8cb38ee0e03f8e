/*
 * Renders a searchable live-session playlist that groups tracks by date and lets the user open a
 * track or radio in external apps. The main composable loads tracks and metadata from
 * ExtraCatalogs once, filters them by keyword, then groups and sorts them by date into one map
 * that drives the list, the date scrollbar and the calendar jump. A date-to-index table computed
 * from that map must match the order in which the LazyColumn emits items, so the leading fixed
 * items and the per-date header plus tracks layout are coupled. Tapping a row stores the track in
 * state, which opens a dialog that fires deep-link intents with web fallbacks.
 */
package com.garrotec.assistant.ui.music

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garrotec.assistant.R
import com.garrotec.assistant.data.ExtraCatalogs
import com.garrotec.assistant.data.LiveTrack
import com.garrotec.assistant.ui.common.DraggableScrollBar
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * Builds the whole page; filtering, grouping and index tables are all remembered on their inputs,
 * so typing or flipping sort order recomputes only the downstream steps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LivePlaylistPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Loaded once with no keys, so the catalog is not reread on recomposition.
    val tracks = remember { ExtraCatalogs.liveTracks(context) }
    val meta = remember { ExtraCatalogs.liveMeta(context) }
    // Keyword, sort and calendar flags are kept as MutableState objects as well as delegates so
    // the objects can be handed to PlaylistHeaderRow, which may read and write them.
    val keywordState = remember { mutableStateOf("") }
    var keyword by keywordState
    var selected by remember { mutableStateOf<LiveTrack?>(null) }
    val sortDescState = remember { mutableStateOf(true) }
    var sortDesc by sortDescState   // true=日期降序(新到旧), false=升序
    val showCalendarState = remember { mutableStateOf(false) }
    var showCalendar by showCalendarState
    var calDate by remember { mutableStateOf<String?>(null) }   // 选中日历日期(yyyy-MM-dd)
    val scope = rememberCoroutineScope()

    // With no data the page shows only the hint and returns before any list state is set up.
    if (tracks.isEmpty()) { EmptyHint("直播歌单数据缺失", modifier); return }

    // Blank or whitespace-only input shows every track; otherwise titles are matched as a
    // case-insensitive substring.
    val filtered = remember(keyword, tracks) {
        val q = keyword.trim()
        if (q.isEmpty()) tracks else tracks.filter { it.t.contains(q, true) }
    }
    // Date keys are sorted as strings, which is chronological for zero-padded yyyy-MM-dd text; the
    // same flag orders tracks within a day by n, e.g. descending gives 2024-05-02 [3,1] before
    // 2024-05-01 [2,1].
    val byDate = remember(sortDesc, filtered) {
        val asc = filtered.groupBy { it.dateText }.toSortedMap()
        val dates = if (sortDesc) asc.toSortedMap(reverseOrder()) else asc
        dates.mapValues { (_, v) -> if (sortDesc) v.sortedByDescending { it.n } else v.sortedBy { it.n } }
    }

    // 各日期头在 LazyColumn 中的索引（每个日期 = 1 个日期头 + N 首），供滚动条和日历定位
    // 起始固定 item：电台头（仅 radioId > 0 时）+ 工具栏
    val dateIndex = remember(byDate) { var i = if (meta.radioId > 0) 2 else 1; byDate.mapValues { (_, v) -> val s = i; i += 1 + v.size; s } }
    // Headers ordered by list position so dateForIndex can pick the last header at or above a
    // given index.
    val indexSorted = remember(byDate) { dateIndex.entries.sortedBy { it.value } }
    // Example: with the radio header present and dates A (3 tracks) and B (2 tracks), A sits at 2
    // and B at 6, so index 4 maps to A and index 1 maps to an empty label.
    val dateForIndex: (Int) -> String = remember(indexSorted) { { idx -> indexSorted.lastOrNull { it.value <= idx }?.key ?: "" } }
    // Shared by the LazyColumn, the scrollbar overlay and the calendar confirm action.
    val listState = rememberLazyListState()

    Column(modifier.fillMaxSize()) {
        // ① 固定：搜索框
        Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.background, tonalElevation = 2.dp, shadowElevation = 2.dp) {
            // Input is truncated to 30 characters before it reaches the filter.
            OutlinedTextField(keyword, { v -> keyword = v.take(30) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                placeholder = { Text("搜索") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { if (keyword.isNotEmpty()) IconButton(onClick = { keyword = "" }) { Icon(Icons.Default.Close, null) } },
                singleLine = true)
        }
        // ② 可滚：电台头 / 日历条 / 列表（合并一个滚动体，滚动条只在这一段）
        Box(Modifier.fillMaxWidth().weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), listState,
                contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 24.dp)
            ) {
                // These one or two leading items must stay in step with the starting offset used
                // for dateIndex, or scrollbar labels and calendar jumps land on the wrong rows.
                if (meta.radioId > 0) item { PlaylistOpenButton(context, meta, filtered) }
                item { PlaylistHeaderRow(filtered, keywordState, showCalendarState, sortDescState) }
                byDate.forEach { (date, list) ->
                    item(key = "date-$date") { DateHeader(date, list) }
                    // The key joins id and n so a track id repeated across entries still yields
                    // distinct keys.
                    items(list, key = { "t-${it.id}-${it.n}" }) { tr ->
                        LiveTrackRow(tr, onClick = { selected = tr })
                    }
                }
            }
            // ③ 覆盖：日期刻度滚动条
            DraggableScrollBar(listState, dateForIndex, Modifier.align(Alignment.CenterEnd))
        }
    }

    // The calendar opens on the latest grouped date and limits its year range to the years found
    // in the keys.
    if (showCalendar) {
        val dates = byDate.keys.toList()
        // With no parseable dates this is 0, which puts the initial selection at the epoch.
        val maxMs = dates.maxOfOrNull { d -> dateToMillis(d) } ?: 0L
        val years = dates.mapNotNull { it.take(4).toIntOrNull() }.toSet()
        // On confirm an exact date key jumps straight to its header; otherwise the header whose
        // date is nearest in milliseconds is used, and index 0 if there are no headers.
        DatePickerDialog(
            onDismissRequest = { showCalendar = false },
            confirmButton = {
                TextButton(onClick = {
                    val d = calDate ?: return@TextButton
                    val idx = dateIndex[d] ?: dateIndex.entries.minByOrNull { (k, _) -> Math.abs(dateToMillis(k) - dateToMillis(d)) }?.value ?: 0
                    scope.launch { listState.scrollToItem(idx) }
                    showCalendar = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showCalendar = false }) { Text("取消") } }
        ) {
            // When no key has a numeric four-character prefix the year range falls back to fixed
            // bounds.
            val ps = rememberDatePickerState(initialSelectedDateMillis = maxMs,
                yearRange = IntRange(years.minOrNull() ?: 2021, years.maxOrNull() ?: 2026),
                selectableDates = PlaylistSelectableDates(byDate, years))
            DatePicker(state = ps)
            // Written on every composition of the dialog so the confirm handler always sees the
            // picker's current choice, defaulting to the latest date when nothing is selected.
            calDate = millisToDate(ps.selectedDateMillis ?: maxMs)
        }
    }
    // The dialog stays up while a track is selected; dismissing clears the selection.
    selected?.let { t ->
        JumpOptionsDialog(context, t) { selected = null }
    }
}

/**
 * Offers a deep-link option for the track's program and, when part data exists, a video-part
 * option.
 */
@Composable
private fun JumpOptionsDialog(context: Context, track: LiveTrack, onDismiss: () -> Unit) {
    // 先关闭弹窗，再依次尝试深链，全部失败时打开网页地址
    fun fire(uris: List<String>, fallback: String) {
        // The dialog is closed before launching, so it disappears whether or not any launch
        // succeeds.
        onDismiss()
        // The first URI that starts an activity ends the loop; a failed start throws and moves on
        // to the next URI.
        for (uri in uris) try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) {}
        // The web fallback runs only after every deep link failed, and any failure here is
        // swallowed so the tap does nothing.
        try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(track.t, style = MaterialTheme.typography.titleSmall) },
        text = {
            Column {
                // Two program deep-link forms are tried before the track's own url.
                TextButton(onClick = { fire(listOf("orpheus://program/${track.id}", "orpheus://dj/program?id=${track.id}"), track.url) }, modifier = Modifier.fillMaxWidth()) { Text("网易云播放") }
                // Shown only when both a video id and a positive part number are present.
                if (track.bv.isNotBlank() && track.pi > 0) {
                    TextButton(onClick = { onDismiss(); openBiliPart(context, track.bv, track.pi) }, modifier = Modifier.fillMaxWidth()) { Text("B站播放 P${track.pi}") }
                }
            }
        }
    )
}

/** 整页提示（无数据时代替列表显示），居中、低透明度 */
@Composable
internal fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * One list row: index column, thumbnail, then title with date and duration underneath.
 */
@Composable
internal fun LiveTrackRow(track: LiveTrack, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-positive n leaves the fixed-width column blank so thumbnails stay aligned.
        Text(if (track.n > 0) track.n.toString() else "", modifier = Modifier.width(38.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), style = MaterialTheme.typography.bodySmall)
        Box(Modifier.size(64.dp, 36.dp).clip(RoundedCornerShape(6.dp)).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
            // Thumbnail paths are relative to the app's assets folder; a blank path uses the
            // bundled default cover.
            if (track.th.isNotBlank()) AsyncImage("file:///android_asset/${track.th}", null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Image(painterResource(R.drawable.default_cover), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(track.t, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.Top) {
                if (track.dateText.isNotBlank()) Text(track.dateText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), style = MaterialTheme.typography.labelSmall)
                // The spacer is added only together with the duration, so a row without it has no
                // trailing gap.
                if (track.durationText.isNotBlank()) { Spacer(Modifier.width(10.dp)); Text(track.durationText, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), style = MaterialTheme.typography.labelSmall) }
            }
        }
    }
}

/**
 * Accepts a full date, a year-month or a bare year, padding the missing parts to the first day,
 * and returns UTC midnight; e.g. "2023-07" becomes 2023-07-01 at 00:00 UTC. Any other shape or an
 * invalid date such as month 13 yields 0.
 */
private fun dateToMillis(d: String): Long = runCatching {
    when {
        Regex("^\\d{4}-\\d{2}-\\d{2}\$").matches(d) -> LocalDate.parse(d).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        Regex("^\\d{4}-\\d{2}\$").matches(d) -> LocalDate.parse("$d-01").atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        Regex("^\\d{4}\$").matches(d) -> LocalDate.parse("$d-01-01").atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        else -> 0L
    }
}.getOrElse { 0L }

/**
 * Reads the millis in UTC, matching dateToMillis, so a full yyyy-MM-dd date converts back to the
 * same string.
 */
internal fun millisToDate(ms: Long): String = runCatching { Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString() }.getOrElse { "" }

/**
 * A small rounded, clickable label used to open the calendar.
 */
@Composable
internal fun CalendarButton(onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(7.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)).clickable(onClick = onClick).padding(horizontal = 9.dp, vertical = 4.dp), contentAlignment = Alignment.Center) {
        Text("日历", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Opens a given part of a video, first through the intent limited to one app package, then through
 * any handler.
 */
private fun openBiliPart(context: Context, bv: String, pi: Int) {
    val u = "https://www.bilibili.com/video/$bv?p=$pi"
    // 优先哔哩哔哩（tv.danmaku.bili），没装则回退系统浏览器/默认处理
    val intents = listOf(
        Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage("tv.danmaku.bili"),
        Intent(Intent.ACTION_VIEW, Uri.parse(u))
    )
    // If the package is not installed the restricted intent throws and the unrestricted one is
    // tried; if both fail nothing is shown.
    for (i in intents) try { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) {}
}

/**
 * Opens a radio by id through two deep-link forms, then a web page.
 */
internal fun openRadioPlaylist(ctx: Context, radioId: Long) {
    // 依次尝试 orpheus 深链，都失败时回退到网页
    for (uri in listOf("orpheus://djradio/$radioId", "orpheus://dj/radio/$radioId")) {
        // Returns as soon as one deep link starts an activity.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return } catch (_: Exception) {}
    }
    // Reached only when both deep links failed; a failure here is swallowed.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://music.163.com/m/djradio?id=$radioId")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
}
