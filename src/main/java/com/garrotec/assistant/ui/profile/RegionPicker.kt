/*
 * Shows a dialog with two snapping wheels, province then city, filled from a JSON asset, and hands
 * the chosen value back as a string. RegionPickerDialog keeps the selected province and city
 * indices as state. It copies each wheel's first visible index into that state once scrolling
 * stops, and resets the city wheel whenever the province changes. WheelColumn draws one wheel, and
 * its padding puts the item at the scroll position in the centre band. On confirm the caller gets
 * "province · city", or only the province name when the province has no cities.
 */
package com.garrotec.assistant.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

// ===========================================================================
//  省→市 两列 Snap 滚轮级联选择弹层
//  资源：assets/config/regions.json
//  行为：省滚动吸附后，市列自动刷新并回到该省首城
//  结果：上抛字符串 "省份 · 城市"（直辖市省份=自身，市列被忽略）
// ===========================================================================
private val regionJson = Json { ignoreUnknownKeys = true }

/**
 * Any failure, such as a missing asset, a read error or malformed JSON, is caught by runCatching
 * and turned into an empty list. A file without a "regions" key also gives an empty list through
 * the default.
 */
private fun loadRegions(context: Context): List<RegionProvince> = runCatching {
    val payload = context.assets.open("config/regions.json")
        .bufferedReader().use { it.readText() }
    // Uses regionJson, so extra keys in the asset are skipped instead of failing the decode.
    regionJson.decodeFromString(RegionFile.serializer(), payload).regions
}.getOrDefault(emptyList())

@Composable
fun RegionPickerDialog(
    initial: String, // 形如 "广东 · 深圳" / "广东" / 空
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val context = LocalContext.current
    // Not keyed, so the asset is read and decoded once for as long as the dialog stays in
    // composition.
    val regions = remember { loadRegions(context) }
    // With no data, the dialog calls onDismiss right away and draws nothing.
    if (regions.isEmpty()) { onDismiss(); return }

    val initialProvince = remember(initial) {
        // Prefix match: "广东 · 深圳" selects a province named "广东". When nothing matches, the -1 is
        // clamped to 0, so the first province is shown. When several names match, the earliest in
        // the list wins.
        regions.indexOfFirst { initial.startsWith(it.name) }.coerceAtLeast(0)
    }
    // Not keyed on initial, so a later change to initial does not move the province wheel.
    val provinceIndex = remember { mutableIntStateOf(initialProvince) }
    val cityList = regions[provinceIndex.intValue].cities
    val noCities = cityList.isEmpty()

    // Suffix match against the current province's cities. If that province lists ["广州", "深圳"],
    // then "广东 · 深圳" gives index 1. It is recomputed on every province change, and for a different
    // province it usually falls back to 0.
    val initialCityIdx = remember(initial, provinceIndex.intValue) {
        cityList.indexOfFirst { initial.endsWith(it) }.coerceAtLeast(0)
    }
    // Keyed on the province, so a fresh holder is created on each switch. It starts at the suffix
    // match, or 0 when there are no cities.
    val cityIndex = remember(provinceIndex.intValue) {
        mutableIntStateOf(
            if (noCities) 0 else initialCityIdx.coerceAtLeast(0),
        )
    }

    // Both list states are created once, and their initial index only applies then. cityState is
    // not keyed on the province, so its scroll position would carry over without the reset effect
    // below.
    val provinceState = rememberLazyListState(initialFirstVisibleItemIndex = provinceIndex.intValue)
    val cityState = rememberLazyListState(initialFirstVisibleItemIndex = initialCityIdx.coerceAtLeast(0))
    // Holds the province last handled, so the reset effect does nothing on its first launch and
    // the initial city position survives.
    val lastProvince = remember { mutableIntStateOf(provinceIndex.intValue) }

    // 省级切换 → 重置可用城市首选
    LaunchedEffect(provinceIndex.intValue) {
        // Equal only on the first launch. After a real switch, the city selection and the city
        // wheel both go back to the first city.
        if (provinceIndex.intValue != lastProvince.intValue) {
            lastProvince.intValue = provinceIndex.intValue
            cityIndex.intValue = 0
            // Skipped for provinces without cities, because their wheel is not shown and has no
            // items to scroll to.
            if (cityList.isNotEmpty()) cityState.scrollToItem(0)
        }
    }
    LaunchedEffect(provinceState) {
        // Emits a pair, so a stop is seen even when the index has not changed. The index is copied
        // into provinceIndex only when scrolling is idle and is clamped to a valid province.
        snapshotFlow { provinceState.isScrollInProgress to provinceState.firstVisibleItemIndex }
            .collect { (moving, idx) ->
                if (!moving) provinceIndex.intValue = idx.coerceIn(0, regions.size - 1)
            }
    }
    // Restarts on province and noCities changes, so the collector always clamps against the
    // current cityList. Provinces with no cities skip it entirely.
    LaunchedEffect(cityState, provinceIndex.intValue, noCities) {
        if (noCities) return@LaunchedEffect
        snapshotFlow { cityState.isScrollInProgress to cityState.firstVisibleItemIndex }
            .collect { (moving, idx) ->
                if (!moving) cityIndex.intValue = idx.coerceIn(0, cityList.size - 1)
            }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择省份 / 城市", style = MaterialTheme.typography.titleSmall) },
        text = {
            Column {
                Row(modifier = Modifier.fillMaxWidth()) {
                    WheelColumn(
                        items = regions.map { it.name },
                        state = provinceState,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    if (!noCities) {
                        WheelColumn(
                            items = cityList,
                            state = cityState,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // The 200.dp height equals WheelColumn's five 40.dp rows, so both columns
                        // line up.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(200.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "（直辖市，无需选择）",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // The preview follows the same rule as the confirm button: the city suffix appears
                // only when cityIndex points inside cityList.
                val pName = regions[provinceIndex.intValue].name
                val cSuffix = cityList.getOrNull(cityIndex.intValue)?.let { " · $it" } ?: ""
                Text(
                    text = "当前：${pName}${cSuffix}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val cName = cityList.getOrNull(cityIndex.intValue) ?: ""
                val value = if (cName.isBlank()) regions[provinceIndex.intValue].name
                    else "${regions[provinceIndex.intValue].name} · $cName"
                onConfirm(value)
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
private fun WheelColumn(
    items: List<String>,
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    // The viewport is five rows tall. Together with two rows of padding at each end, the item at
    // the scroll position sits in the middle row, under the highlight bar.
    val rowHeight = 40.dp
    val scope = rememberCoroutineScope()
    Box(
        modifier = modifier
            .height(rowHeight * 5)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)),
        contentAlignment = Alignment.Center,
    ) {
        // Snapping makes a fling settle on an item boundary, so the idle firstVisibleItemIndex
        // names a whole item.
        val snap = rememberSnapFlingBehavior(lazyListState = state)
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            state = state,
            flingBehavior = snap,
            // 首尾各预留两项空位，保证可见的第一/最后一项也能滚到中央
            contentPadding = PaddingValues(vertical = rowHeight * 2),
        ) {
            // The selected flag reads the state's firstVisibleItemIndex, so the bold, tinted row
            // follows the scroll as it moves.
            itemsIndexed(items) { index, text ->
                // 当前激活 = 居中 = firstVisibleItemIndex 命中
                val selected = state.firstVisibleItemIndex == index
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rowHeight)
                        .clickable {
                            // A tap animates the tapped item to the scroll position, which is the
                            // centre row. When the animation ends, the parent's collector records
                            // it as the selection.
                            scope.launch { state.animateScrollToItem(index) }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        color = if (selected) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // 中央高亮条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(rowHeight)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
        )
    }
}

/** regions.json 里的一个省份；直辖市的 [cities] 为空。 */
@kotlinx.serialization.Serializable
data class RegionProvince(val name: String, val cities: List<String> = emptyList())

/** assets/config/regions.json 的根。 */
@kotlinx.serialization.Serializable
data class RegionFile(val regions: List<RegionProvince> = emptyList())
