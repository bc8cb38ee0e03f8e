/*
 * Builds the music tab, with a title row, four equal-width sub-tabs and an animated page area.
 * Only the song search page and the live playlist page render real content; the other two show
 * placeholders. The search page loads the song catalog once and keeps the keyword, role,
 * collaboration, album, sort direction and selected song in remembered state. Changing any filter
 * recomputes the matching list, and a change to that list or to the sort direction recomputes the
 * year grouping. The top-level helpers turn raw SongEntry fields into display text, keeping only
 * collaboration keys and albums found in the fixed vocabularies. FilterRow, FilterLabel and
 * FilterChip are the chip UI shared by the filter rows and the count header.
 */
package com.garrotec.assistant.ui.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garrotec.assistant.R
import com.garrotec.assistant.data.SongCatalog
import com.garrotec.assistant.data.SongEntry
import com.garrotec.assistant.ui.common.AnimatedPageSwitch
import com.garrotec.assistant.ui.common.DraggableScrollBar
import com.garrotec.assistant.ui.common.PlaceholderPage

/** 合作标签固定词库，UI 只展示这些条目。 */
internal data class CollabChip(
    val key: String,
    val label: String,
    val prefix: String
)

/**
 * Fixed collaboration vocabulary. key is compared with the raw strings in song.collabList, label
 * is the display name, and prefix is put in front of the label by collabTag. List order sets the
 * order of the filter chips and of lookups.
 */
internal val CollabChips = listOf(
    CollabChip("hanser", "hanser", "x"),
    CollabChip("三无", "三无Marblue", "+")
)

/** 专辑词库。 */
internal val AlbumNames = listOf(
    "茜色诗集",
    "折纸信笺",
    "自下而向上生"
)

/** 仅当词条属于词库时才展示；缺失/脏数据直接丢弃。 */
fun shownCollabs(song: SongEntry): List<String> =
    song.collabList.filter { key -> CollabChips.any { it.key == key } }

/** 专辑短标签（一专/二专/三专），不在词库的专辑返回空。 */
fun albumTag(name: String): String = when (name) {
    "茜色诗集" -> "一专"
    "折纸信笺" -> "二专"
    "自下而向上生" -> "三专"
    else -> ""
}

/** 已知合作标签返回展示名；未知/脏数据直接返回原值。 */
fun collabLabel(name: String): String =
    CollabChips.firstOrNull { it.key == name }?.label ?: name

/** 已知合作标签展示为“前缀 展示名”；未知/脏数据直接返回原值。 */
fun collabTag(name: String): String {
    // Unknown keys return the input unchanged, so callers can pass raw data without checking it
    // first.
    val c = CollabChips.firstOrNull { it.key == name } ?: return name
    // Joins the prefix and the label with one space; for example, a chip with prefix "+" and label
    // "L" renders as "+ L".
    return "${c.prefix} ${c.label}"
}

/** 一行内展示“作词 作曲 演唱 原唱”，有什么展示什么，全空返回空串。 */
fun creditLine(song: SongEntry): String {
    // Parts are added in a fixed order (作词, 作曲, 演唱, 原唱) whatever the map order is; missing keys
    // and blank values are skipped.
    val parts = buildList {
        song.credits["作词"]?.takeIf { it.isNotBlank() }?.let { add("作词 $it") }
        song.credits["作曲"]?.takeIf { it.isNotBlank() }?.let { add("作曲 $it") }
        song.credits["演唱"]?.takeIf { it.isNotBlank() }?.let { add("演唱 $it") }
        song.credits["原唱"]?.takeIf { it.isNotBlank() }?.let { add("原唱 $it") }
    }
    // For example, 作词 "A", a blank 作曲 and 演唱 "B" give "作词 A · 演唱 B". When no credit is usable the
    // result is an empty string, and SongRow checks for that before drawing the line.
    return parts.joinToString(" · ")
}

/**
 * The tab index runs from 0 to 3 and selects both the subtitle and the page, so the order of the
 * tabs list must match the branches of the when below.
 */
@Composable
fun MusicSearchScreen(modifier: Modifier = Modifier) {
    // Starts on the first page and keeps its value across recompositions while this screen stays
    // in composition.
    var tab by remember { mutableIntStateOf(0) }
    val tabs = listOf("歌曲检索", "专辑介绍", "直播歌单", "演唱会")

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start, 
    ) {
        Row(verticalAlignment = Alignment.CenterVertically){
            Text(
                "闻莺",
                modifier = Modifier.padding(start = 20.dp, top = 16.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.width(8.dp))
            // Subtitle shows the name of the current tab; indexing is in range because tab is only
            // ever set from forEachIndexed indices.
            Text(
                tabs[tab],
                modifier = Modifier.padding(top= 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.titleMedium
            ) 
        }
         Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            tabs.forEachIndexed { i, label ->
                val selected = tab == i
                // weight(1f) gives each tab the same width. clip comes before background so the
                // highlight and ripple follow the rounded shape. clickable comes before padding so
                // the padded area is also part of the touch target.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(
                            if (selected) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                            } else {
                                Color.Transparent
                            }
                        )
                        .clickable { tab = i }
                        .padding(horizontal = 4.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A single line without soft wrap keeps each label on one row inside the
                    // narrow equal-width cells.
                    Text(
                        text = label,
                        color = if (selected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                        },
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        softWrap = false
                    )
                }
            }
        }
        // The current tab is passed as pageKey and arrives as page in the content lambda;
        // weight(1f) gives the page all the height left below the two header rows.
        AnimatedPageSwitch(
            pageKey = tab,
            modifier = Modifier.weight(1f),
            content = {        page ->
            when (page) {
                0 -> SongSearchPage(modifier = Modifier.fillMaxSize())
                // Tabs 1 and 3 show PlaceholderPage with fixed title and body text.
                1 -> PlaceholderPage(
                    title = "专辑介绍",
                    text = "后续在这里添加专辑背景、封面、简介和歌曲关联。"
                )
                2 -> LivePlaylistPage(Modifier.fillMaxSize())
                3 -> PlaceholderPage(
                    title = "演唱会",
                    text = "后续在这里添加演唱会名称、日期、地点和对应歌单。"
                )
            }
        }
        ) 
    }
}
/**
 * Owns all search state. The derived lists flow from that state into the LazyColumn, and a tapped
 * row sets selectedSong, which opens the detail dialog.
 */
@Composable
private fun SongSearchPage(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // 打开外部链接；链接为空或无法打开时忽略
    fun open(url: String) {
        if (url.isNotBlank()) {
            runCatching { uriHandler.openUri(url) }
        }
    }
    
    // Loaded once for as long as this page stays in composition, because remember has no keys.
    val songs = remember { SongCatalog.load(context) }
    // In this and the next three states, an empty string means no filter.
    var keyword by remember { mutableStateOf("") }
    var roleFilter by remember { mutableStateOf("") }
    var collabFilter by remember { mutableStateOf("") }
    var albumFilter by remember { mutableStateOf("") }
    // Non-null shows SongDetailDialog; dismissing the dialog resets it to null.
    var selectedSong by remember { mutableStateOf<SongEntry?>(null) }
    // true=年份新的在上（默认）；false=年份早的在上
    var newestYearFirst by remember { mutableStateOf(true) }

    // Recomputed only when one of these keys changes. A song is kept only if it passes all four
    // tests.
    val result = remember(keyword, roleFilter, collabFilter, albumFilter, songs) {
        // Trimming makes whitespace-only input behave like an empty query, which matches every
        // song.
        val query = keyword.trim()
        // The title is searched ignoring case; the note is searched with contains' default
        // case-sensitive comparison.
        songs.filter { song ->
            val matchesKeyword = query.let { key ->
                key.isEmpty() || song.title.contains(key, true) || song.note.contains(key)
            }
            // "翻" and "原" test boolean flags on the song. Any other value, such as "词", "曲" or "唱"
            // from the role chips, must appear in song.roles.
            val matchesRole = when (roleFilter) {
                "" -> true
                "翻" -> song.isCover
                "原" -> song.isOriginalByHer
                else -> song.roles.contains(roleFilter)
            }
            // collabFilter holds a CollabChip key and is looked up in the song's raw collabList.
            val matchesCollab = collabFilter.isEmpty() ||
                song.collabList.contains(collabFilter)
            // Album must equal the selected name exactly.
            val matchesAlbum = albumFilter.isEmpty() || song.album == albumFilter
            matchesKeyword && matchesRole && matchesCollab && matchesAlbum
        }
    }

    // Both the year order and the date order inside a year follow the same flag. For example, with
    // years 2021 and 2023 and newestYearFirst set, the 2023 group comes first with its latest date
    // on top; toggling the flag reverses both orders.
    val groupedByYear = remember(result, newestYearFirst) {
        val g = result.groupBy { it.year }
        // toSortedMap returns a map iterated in key order, so the forEach below emits year groups
        // in that order.
        val sortedYears = if (newestYearFirst) g.toSortedMap(compareByDescending { it })
            else g.toSortedMap()
        sortedYears.mapValues { (_, songsInYear) ->
            if (newestYearFirst) songsInYear.sortedByDescending { it.date }
            else songsInYear.sortedBy { it.date }
        }
    }

    // Shared by the LazyColumn and the DraggableScrollBar so that both work on the same scroll
    // position.
    val listState = rememberLazyListState()
    Column(modifier = modifier.fillMaxSize()) {
        // The search field sits in this Surface above the Box, so it stays fixed while only the
        // list scrolls.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 2.dp,
            shadowElevation = 2.dp
        ) {
            // take(40) caps the keyword at 40 characters; longer typed or pasted text is cut off.
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it.take(40) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                placeholder = { Text("检索歌名、二创歌或备注") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (keyword.isNotEmpty()) {
                        // Shown only when the keyword is not empty. It clears only the keyword and
                        // leaves the chip filters as they are.
                        IconButton(onClick = { keyword = "" }) {
                            Icon(Icons.Filled.Clear, contentDescription = "清空")
                        }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)
            )
        }

        // weight(1f) gives the list the remaining height, and the Box lets the scroll bar overlay
        // the list.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                item {
                    // Uses the same emptiness tests as the filter; isNotBlank agrees with the
                    // trimmed query, so a whitespace-only keyword does not count as filtering.
                    val filtering = keyword.isNotBlank() || roleFilter.isNotEmpty() ||
                        collabFilter.isNotEmpty() || albumFilter.isNotEmpty()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // For example, when 12 of 150 songs match, the label reads "12 / 150 首";
                        // with no filter it reads "共 150 首".
                        FilterLabel(
                            text = if (filtering) "${result.size} / ${songs.size} 首" else "共 ${songs.size} 首",
                            background = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                            textColor = MaterialTheme.colorScheme.primary
                        )
                        // Takes up the free width so the chips are pushed to the end of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        if (filtering) {
                            // Shown only while filtering. It resets all four filters and leaves
                            // the sort direction unchanged.
                            FilterChip(
                                label = "清空筛选",
                                selected = false,
                                selectedColor = MaterialTheme.colorScheme.primary,
                                onClick = {
                                    keyword = ""
                                    roleFilter = ""
                                    collabFilter = ""
                                    albumFilter = ""
                                }
                            )
                        }
                        // selected is always true, so this chip always draws the check mark in the
                        // secondary color. The label shows the current direction, and a tap flips
                        // both the year order and the in-year date order.
                        FilterChip(
                            label = if (newestYearFirst) "新 → 旧" else "旧 → 新",
                            selected = true,
                            selectedColor = MaterialTheme.colorScheme.secondary,
                            onClick = { newestYearFirst = !newestYearFirst }
                        )
                    }
                }

                item {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterRow(
                            label = "身份",
                            selectedColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                            textColor = MaterialTheme.colorScheme.primary
                        ) {
                            // Only one role can be active at a time; tapping the active chip
                            // clears it. These strings must match the cases in the roleFilter test
                            // above.
                            listOf("原", "翻", "词", "曲", "唱").forEach { option ->
                                FilterChip(
                                    label = option,
                                    selected = roleFilter == option,
                                    selectedColor = MaterialTheme.colorScheme.primary,
                                    onClick = { roleFilter = if (roleFilter == option) "" else option }
                                )
                            }
                        }
                        FilterRow(
                            label = "合作",
                            selectedColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.14f),
                            textColor = MaterialTheme.colorScheme.tertiary
                        ) {
                            // The chip stores the key and shows the label from collabLabel, so the
                            // filter compares keys and never display names.
                            CollabChips.forEach { chip ->
                                FilterChip(
                                    label = collabLabel(chip.key),
                                    selected = collabFilter == chip.key,
                                    selectedColor = MaterialTheme.colorScheme.tertiary,
                                    onClick = { collabFilter = if (collabFilter == chip.key) "" else chip.key }
                                )
                            }
                        }
                        FilterRow(
                            label = "专辑",
                            selectedColor = MaterialTheme.colorScheme.secondary.copy(alpha = 0.14f),
                            textColor = MaterialTheme.colorScheme.secondary
                        ) {
                            // Album chips show the raw album names and store them for the exact
                            // comparison in the filter.
                            AlbumNames.forEach { album ->
                                FilterChip(
                                    label = album,
                                    selected = albumFilter == album,
                                    selectedColor = MaterialTheme.colorScheme.secondary,
                                    onClick = { albumFilter = if (albumFilter == album) "" else album }
                                )
                            }
                        }
                    }
                }


                // The empty-state text depends only on the keyword, so when chip filters alone
                // exclude every song, the generic "暂无歌曲" is shown.
                if (result.isEmpty()) {
                    item {
                        Text(
                            if (keyword.isBlank()) "暂无歌曲" else "没有找到“${keyword.trim()}”相关的歌曲",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 32.dp),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                } else {
                    // Each year adds a header item followed by one item per song.
                    groupedByYear.forEach { (year, yearSongs) ->
                        item(key = "year-$year") {
                            Text(
                                "$year · ${yearSongs.size} 首",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 4.dp),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                       // The key is date plus title and must be unique across the whole list,
                       // because LazyColumn rejects duplicate keys.
                       items(
                            yearSongs,
                            key = { it.date + it.title }
                        ) { song ->
                            SongRow(
                                song = song,
                                onClick = { selectedSong = song }
                            )
                        }
                    }
                }

                // Adds to the 24 dp bottom content padding so the last row clears the bottom edge.
                item { Spacer(modifier = Modifier.height(8.dp)) }
            }

            // Aligned to CenterEnd, it overlays the right edge of the list.
            DraggableScrollBar(
                state = listState,
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
    }

    // Composed outside the Column so the dialog appears over the page whenever selectedSong is
    // non-null.
    selectedSong?.let { song ->
        SongDetailDialog(
            song = song,
            onDismiss = { selectedSong = null }
        )
    }
}

/**
 * Shows the cover, a text column and a trailing icon button. Tapping the row and tapping the
 * button both call the same onClick.
 */
@Composable
internal fun SongRow(song: SongEntry, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            // A blank cover falls back to the bundled default_cover drawable; any other value is
            // loaded through Coil's AsyncImage. The primaryContainer background sits behind the
            // image until it draws.
            if (song.cover.isNotBlank()) {
                AsyncImage(
                    model = song.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.default_cover),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the text column fill the space between the fixed 56 dp cover and the
        // icon button.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                song.title,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The credit line is drawn only when creditLine returns text.
            val credits = creditLine(song)
            if (credits.isNotBlank()) {
                Text(
                    credits,
                    modifier = Modifier.padding(top = 2.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The metadata scrolls sideways instead of wrapping; each row remembers its own scroll
            // state.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    song.date,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    softWrap = false
                )
                // Role tags come from the isLyricist, isComposer and isSinger flags, in the fixed
                // order 词, 曲, 唱, each with its own color.
                val roleTags = listOf(
                    Triple("词", song.isLyricist, MaterialTheme.colorScheme.tertiary),
                    Triple("曲", song.isComposer, MaterialTheme.colorScheme.secondary),
                    Triple("唱", song.isSinger, MaterialTheme.colorScheme.primary)
                )
                roleTags.forEach { p ->
                    val (label, enabled, color) = p
                    if (enabled) {
                        // The spacer sits inside the enabled check, so hidden tags leave no gap.
                        Spacer(modifier = Modifier.width(4.dp))
                        Box(
                            modifier = Modifier
                                .background(color.copy(alpha = 0.14f),
                                    RoundedCornerShape(5.dp))
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(label,
                                color = color,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                softWrap = false
                            )
                        }
                    }
                }
                // The note is shown as a one-line tag after the role tags.
                if (song.note.isNotBlank()) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Box(
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(song.note,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
                // 专辑归属标签（一专/二专/三专），不在词库的专辑不显示
                val albumLabel = albumTag(song.album)
                // albumTag returns an empty string for albums outside the vocabulary, and in that
                // case no tag is drawn.
                if (albumLabel.isNotBlank()) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Box(
                        modifier = Modifier
                            .background(
                                MaterialTheme.colorScheme.secondary.copy(alpha = 0.14f),
                                RoundedCornerShape(5.dp)
                            )
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            albumLabel,
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            softWrap = false
                        )
                    }
                }
            }
            // 合作标签单独成一行，可横向滚动。
            if (shownCollabs(song).isNotEmpty()) {
                // Only keys found in CollabChips are drawn, each as "prefix label" through
                // collabTag.
                Row(
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    shownCollabs(song).forEach { key ->
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.14f),
                                    RoundedCornerShape(5.dp)
                                )
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            contentAlignment = Alignment.TopStart
                        ) {
                            Text(
                                collabTag(key),
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                softWrap = false
                            )
                        }
                        // A gap is added after every tag, including the last one.
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                }
            }
        }
        // The button shows an outline heart icon, but it runs the same onClick as the row, which
        // opens the details.
        IconButton(onClick = onClick) {
            Icon(
                Icons.Filled.FavoriteBorder,
                contentDescription = "查看详情"
            )
        }
    }
}

/**
 * A fixed-width label sits at the start and the chips wrap in a FlowRow. The opt-in is needed
 * because FlowRow is marked as experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterRow(label: String,
                      selectedColor: Color,
                      textColor: Color,
                      content: @Composable FlowRowScope.() -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 76 dp is narrower than FilterLabel's 88 dp default, which the count label uses, so the
        // three filter labels line up with each other.
        FilterLabel(text = label,
            background = selectedColor,
            textColor = textColor,
            width = 76.dp)
        Spacer(modifier = Modifier.width(6.dp))
        // weight(1f) limits the chips to the width left after the label, so they wrap onto new
        // lines there.
        FlowRow(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            content = content
        )
    }
}

/**
 * A fixed 30 dp-high box. Text longer than the width is cut to one line with an ellipsis.
 */
@Composable
private fun FilterLabel(text: String,
                        background: Color,
                        textColor: Color,
                        width: Dp = 88.dp) {
    Box(
        modifier = Modifier
            .width(width)
            .height(30.dp)
            .background(background,
                RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A selected chip shows a 0.14 alpha tint of selectedColor, a 0.55 alpha border, a check icon and
 * bold text in selectedColor. An unselected chip is transparent with a half-alpha outline border.
 */
@Composable
internal fun FilterChip(
    label: String,
    selected: Boolean,
    selectedColor: Color,
    onClick: () -> Unit
) {
    // One shape is used for clip and border so that the tint, the outline and the ripple line up.
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .height(30.dp)
            .clip(shape)
            .background(
                if (selected) selectedColor.copy(alpha = 0.14f) else Color.Transparent
            )
            .border(
                width = 1.dp,
                color = if (selected) {
                    selectedColor.copy(alpha = 0.55f)
                } else {
                    MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
                },
                shape = shape
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The check icon and spacer make a selected chip wider, so a FlowRow may rearrange its
        // rows when the selection changes.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = selectedColor
            )
            Spacer(modifier = Modifier.width(3.dp))
        }
        Text(
            text = label,
            color = if (selected) selectedColor else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}

// SongSearchPage 各筛选状态的读写（供 SearchClearIconContent / CollabFilterRowContent / SongListHeaderItem 使用）
internal fun readKeyword(keyword: MutableState<String>): String = keyword.value
/**
 * Each wrapper reads or assigns the state's value directly, so writes recompose readers the same
 * way a direct assignment does.
 */
internal fun writeKeyword(keyword: MutableState<String>, v: String) { keyword.value = v }
internal fun readRoleFilter(roleFilter: MutableState<String>): String = roleFilter.value
internal fun readCollabFilter(collabFilter: MutableState<String>): String = collabFilter.value
internal fun writeCollabFilter(collabFilter: MutableState<String>, v: String) { collabFilter.value = v }
internal fun readAlbumFilter(albumFilter: MutableState<String>): String = albumFilter.value
internal fun readSortDesc(sortDesc: MutableState<Boolean>): Boolean = sortDesc.value
internal fun writeSortDesc(sortDesc: MutableState<Boolean>, v: Boolean) { sortDesc.value = v }
