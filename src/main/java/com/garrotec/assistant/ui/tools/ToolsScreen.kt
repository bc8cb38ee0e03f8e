/*
 * Renders the tools tab: a scrolling grid of entry cards grouped by the config's categories, or
 * one open tool page shown in place of the grid with an animated switch. ToolsScreen owns all
 * screen state: the open tool, the notice text, the home-picker flags and links, and the danmaku
 * text, style and board flag. It passes setters for that state into openEntry, which turns each
 * entry's action string into opening a tool, switching tab, launching an app or showing a dialog.
 * Outside requests to open a tool or close the page arrive as parameters and are handled in
 * effects. The full-screen danmaku board replaces everything else while it is shown.
 */
package com.garrotec.assistant.ui.tools

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.data.ToolEntry
import com.garrotec.assistant.data.UiSettings
import com.garrotec.assistant.ui.common.PageAnim
import com.garrotec.assistant.ui.common.swipeBack
import com.garrotec.assistant.ui.gallery.GalleryContent
import java.net.URLEncoder
import java.time.LocalDate
import java.time.MonthDay
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Names the detail page that is open; ToolsScreen uses null for the entry grid. FEED and NIAOHAN
 * are reached only through entry actions, because the openToolRequest mapping has no names for
 * them.
 */
private enum class Tool { LIVE, DANMAKU, COUNTDOWN, GROUPS, GALLERY, FEED, NIAOHAN }

/** 下一次该纪念日（按月-日，每年一度）。按今年的日期；今年已过则顺延到明年 —— 跨年也能正确计数。 */
fun nextOccurrenceOf(mmdd: String, today: LocalDate = LocalDate.now()): LocalDate? = runCatching {
    // Any string that does not parse as MM-dd, such as "13-01" or "3-5", throws inside
    // runCatching, and the function returns null.
    val md = MonthDay.parse(mmdd, DateTimeFormatter.ofPattern("MM-dd"))
    val thisYr = md.atYear(today.year)
    // A date equal to today is not before it, so today's date is returned and the count is 0.
    // Example: today 2024-12-20 and "01-05" gives 2024-01-05, which has passed, so the result is
    // 2025-01-05.
    if (thisYr.isBefore(today)) thisYr.plusYears(1) else thisYr
}.getOrNull()

/**
 * closeDetailRequest works as a counter: only a value above the last one handled closes the open
 * tool. onBoardVisibleChange is passed straight to DanmakuBoard.
 */
@Composable
fun ToolsScreen(
    config: AppConfig,
    onOpenTab: (Int) -> Unit,
    modifier: Modifier = Modifier,
    openToolRequest: String? = null,
    onToolRequestHandled: () -> Unit = {},
    onDetailChange: (Boolean) -> Unit = {},
    closeDetailRequest: Int = 0,
    onBoardVisibleChange: (Boolean) -> Unit = {},
) {
    val handler = LocalUriHandler.current
    val context = LocalContext.current
    var opened by remember { mutableStateOf<Tool?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The MutableState holders are kept next to their delegated vars because HomePickerContent
    // receives the holders themselves, so it can read and change the same values.
    val homePickerState = remember { mutableStateOf(false) }
    var homePicker by homePickerState
    val homeBiliState = remember { mutableStateOf("") }
    var homeBili by homeBiliState
    val homeDouyinState = remember { mutableStateOf("") }
    var homeDouyin by homeDouyinState
    // 手持弹幕：内容默认取预设第一条
    var dmText by remember { mutableStateOf(config.danmakuPresets.firstOrNull() ?: "泠鸢yousa！") }
    var dmBoard by remember { mutableStateOf(false) }
    var dmStyle by remember { mutableStateOf(DanmakuStyle()) }
    // 已处理过的关闭请求：弹幕全屏时下面的效果离开组合，回来时不再重放旧请求
    var closeHandled by remember { mutableIntStateOf(closeDetailRequest) }
    // 外部请求直接打开某个工具，处理完回报
    LaunchedEffect(openToolRequest) {
        if (openToolRequest != null) {
            // An unknown name leaves the current page as it is, but onToolRequestHandled is still
            // called, so the caller can clear the request either way.
            opened = when (openToolRequest) {
                "groups" -> Tool.GROUPS; "gallery" -> Tool.GALLERY; "live" -> Tool.LIVE
                "countdown" -> Tool.COUNTDOWN; "danmaku" -> Tool.DANMAKU; else -> opened
            }
            onToolRequestHandled()
        }
    }
    // 弹幕面板全屏显示时接管返回键，关掉面板
    if (dmBoard) {
        // This return skips the rest of this composable, including the effects below, while the
        // board is up. The effects therefore leave composition and start again when the board
        // closes.
        BackHandler { dmBoard = false }
        DanmakuBoard(dmText, dmStyle, { dmBoard = false }, onBoardVisibleChange)
        return
    }
    // 工具子页打开时：拦截系统返回，回到入口网格
    BackHandler(enabled = opened != null) { opened = null }
    // 上报是否有工具子页打开
    LaunchedEffect(opened) { onDetailChange(opened != null) }
    // 外部请求关闭子页时回到入口首页
    LaunchedEffect(closeDetailRequest) {
        // Uses > rather than != so that a replayed or older value is ignored. Example: handled 2
        // and request 3 closes the page and records 3; coming back with 3 does nothing.
        if (closeDetailRequest > closeHandled) { closeHandled = closeDetailRequest; opened = null }
    }

    // 提示弹窗：notice 非空时显示
    val noticeText = notice
    if (noticeText != null) {
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text("知道了") } },
            title = { Text("提示") },
            text = { Text(noticeText) },
        )
    }

    // 主页选择弹窗：B站 / 抖音
    if (homePicker) {
        // The confirm button only cancels. The link choices are rendered by HomePickerContent,
        // using the holders filled in by openEntry's "home" branch.
        AlertDialog(
            onDismissRequest = { homePicker = false },
            confirmButton = { TextButton(onClick = { homePicker = false }) { Text("取消") } },
            title = { Text("打开主页") },
            text = { HomePickerContent(context, homePickerState, homeBiliState, homeDouyinState) },
        )
    }

    // 工具子页整体切换动画，跟随 UiSettings 里选的 pageAnim
    // 切换的方向：进入子页（null→工具）= 1，其余 = -1
    val listScroll = rememberScrollState()
    val pageAnimRaw = config.pageAnim
    // Recomputed only when config.pageAnim changes, not on every recomposition.
    val pageAnim = remember(pageAnimRaw) {
        PageAnim.from(UiSettings.effectivePageAnim(context, pageAnimRaw))
    }
    // dir is 1 only for grid to tool; tool to grid and tool to tool use -1. Example with SLIDE at
    // width 1000 px: opening a tool slides the new page in from +250 while the grid leaves toward
    // -250; going back reverses both signs.
    AnimatedContent(
        targetState = opened,
        transitionSpec = {
            val dir = if (initialState == null && targetState != null) 1 else -1
            when (pageAnim) {
                PageAnim.NONE -> EnterTransition.None togetherWith ExitTransition.None
                PageAnim.CROSSFADE -> fadeIn(tween(220), initialAlpha = 0f) togetherWith
                    fadeOut(tween(160), targetAlpha = 0f)
                PageAnim.SLIDE -> slideInHorizontally(tween(280)) { it * dir / 4 } togetherWith
                    slideOutHorizontally(tween(280)) { -it * dir / 4 }
                PageAnim.SLIDE_FADE -> (slideInHorizontally(tween(300)) { it * dir / 5 } +
                    fadeIn(tween(200), initialAlpha = 0f)) togetherWith
                    (slideOutHorizontally(tween(300)) { -it * dir / 5 } +
                        fadeOut(tween(140), targetAlpha = 0f))
                PageAnim.SCALE -> (fadeIn(tween(220), initialAlpha = 0f) +
                    scaleIn(tween(280), initialScale = 0.94f)) togetherWith
                    (fadeOut(tween(160), targetAlpha = 0f) + scaleOut(tween(220), targetScale = 1.03f))
                // VERTICAL ignores dir: the new page always rises by 1/12 of its height and the
                // old one moves up by 1/14.
                PageAnim.VERTICAL -> (slideInVertically(tween(280)) { it / 12 } +
                    fadeIn(tween(200), initialAlpha = 0f)) togetherWith
                    (slideOutVertically(tween(280)) { -it / 14 } +
                        fadeOut(tween(140), targetAlpha = 0f))
                // DEPTH's exit only fades, with no scale, unlike SCALE's exit.
                PageAnim.DEPTH -> (fadeIn(tween(240), initialAlpha = 0f) +
                    scaleIn(tween(300), initialScale = 0.97f)) togetherWith
                    (fadeOut(tween(140), targetAlpha = 0f))
            }
        },
        label = "tool-switch",
    ) { detail ->
        when (detail) {
        // Every page's onBack clears opened, just as the system Back handler and the swipe gesture
        // do.
        Tool.LIVE -> ToolDetail("B站直播监听", onBack = { opened = null }, modifier = modifier) { LiveContent(config) }
        Tool.DANMAKU -> ToolDetail("手持弹幕", onBack = { opened = null }, modifier = modifier) {
            // Setting dmBoard to true makes the next composition take the early return above and
            // show the board full screen.
            DanmakuContent(config, dmText, { dmText = it }, dmStyle, { dmStyle = it }, { dmBoard = it })
        }
        Tool.COUNTDOWN -> ToolDetail("纪念日", onBack = { opened = null }, modifier = modifier) {
            CountdownToolContent(config)
        }
        Tool.GROUPS -> ToolDetail("推荐群聊", onBack = { opened = null }, modifier = modifier) {
            GroupsContent(config)
        }
        Tool.GALLERY -> ToolDetail("图库", onBack = { opened = null }, modifier = modifier) {
            GalleryContent(config)
        }
        Tool.FEED -> ToolDetail("动态提醒", onBack = { opened = null }, modifier = modifier) { FeedMonitorContent() }
        Tool.NIAOHAN -> ToolDetail("鸟憨贴贴", onBack = { opened = null }, modifier = modifier) {
            // The AnimatedContent scope receiver is passed on to NiaohanTabContent.
            NiaohanTabContent(this, handler)
        }
        // openEntry gets closures over this screen's state, so every action it takes lands in the
        // same state that drives the dialogs and the page switch.
        null -> ToolSections(config, onEntry = { entry ->
            openEntry(onOpenTab = onOpenTab, openTool = { tool -> opened = tool }, setHomeBili = { homeBili = it }, setHomeDouyin = { homeDouyin = it }, showHomePicker = { homePicker = true }, showNotice = { notice = it }, context = context, handler = handler, entry = entry)
        }, modifier = modifier, state = listScroll)
    }
    }
}

/** 主页：按 config 里的分类分组渲染工具项。 */
@Composable
private fun ToolSections(config: AppConfig, onEntry: (ToolEntry) -> Unit, modifier: Modifier = Modifier, state: ScrollState = rememberScrollState()) {
    // "all" is left out of the known ids, so an entry whose category is literally "all" lands in
    // the "其他" group.
    val knownIds = remember(config.toolCategories) { config.toolCategories.filter { it.id != "all" }.map { it.id }.toSet() }
    Column(modifier = modifier.fillMaxSize().verticalScroll(state).padding(top = 2.dp)) {
        // 已知分类按顺序
        for (cat in config.toolCategories.filter { it.id != "all" }) {
            // Entries keep their config order inside each category, and a category with no entries
            // gets no heading.
            val items = config.toolEntries.filter { it.category == cat.id }
            if (items.isNotEmpty()) SectionBlock(cat.label, items, onEntry)
        }
        // 孤儿项（category 对不上任何分类）单独一组，保持可见可用 —— 不会被悄悄吞掉
        val orphans = config.toolEntries.filter { it.category !in knownIds }
        // "其他" always comes after the known categories.
        if (orphans.isNotEmpty()) SectionBlock("其他", orphans, onEntry)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SectionBlock(title: String, list: List<ToolEntry>, onEntry: (ToolEntry) -> Unit) {
    Text(title, modifier = Modifier.padding(start = 20.dp, top = 6.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    // Splits the list into rows of two. Example: 5 entries give rows of 2, 2 and 1, and the last
    // row gets a spacer.
    for (row in list.chunked(2)) {
        // 每行两张卡；只有一张时补一个等宽占位
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Equal weights give both cards the same width. The spacer below takes the second
            // share, so a lone card stays half width.
            for (e in row) ToolCard(e, { onEntry(e) }, Modifier.weight(1f))
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
private fun ToolCard(entry: ToolEntry, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // toolIconOf supplies the image and tint. The tint colours the icon and, at 14% alpha, its
    // rounded backdrop.
    val icon = toolIconOf(entry.icon)
    Card(
        onClick = onClick,
        modifier = modifier.height(74.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            Modifier.fillMaxSize().padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(icon.tint.copy(alpha = 0.14f), RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon.image,
                    contentDescription = null,
                    tint = icon.tint,
                    modifier = Modifier.size(22.dp),
                )
            }
            Spacer(Modifier.width(10.dp))
            // Takes the width left after the icon and is cut to one ellipsized line, so long
            // titles keep the card height fixed at 74 dp.
            Text(
                text = entry.title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun ToolDetail(title: String, onBack: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The whole page, header included, scrolls as one column, so content is measured with
    // unbounded height.
    Column(
        modifier = modifier
            .fillMaxSize()
            // 子页支持滑动返回工具首页
            .swipeBack(onBack = { onBack() })
            .verticalScroll(rememberScrollState()),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The arrow calls the same onBack as the swipe gesture.
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        content()
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun CountdownToolContent(config: AppConfig) {
    // Emits one card per event into the caller's column, in config order, with no sorting by days
    // left.
    for (e in config.events) {
        // 每年重复：算「离下一次该纪念日还有几天」（按 MM-DD 推今年/明年），跨年自动顺延
        val days = remember(e.date) { nextOccurrenceOf(e.date)?.let { ChronoUnit.DAYS.between(LocalDate.now(), it) } }
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(e.title, style = MaterialTheme.typography.bodyLarge)
                    // The note is appended after " · " only when it is not blank.
                    Text("${e.date}（每年）" + if (e.note.isNotBlank()) " · ${e.note}" else "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
                // An unparseable date shows "—" instead of a count.
                Text(if (days != null) "还有 $days 天" else "—", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 调起 B站 App。优先 bilibili://space/{uid}，再试直接启动 B站包、bilibili://home，
 *  最后落回网页链接。uid 从 "space.bilibili.com/NNN" 里取。 */
fun openBiliApp(context: android.content.Context, webUrl: String) {
    val uid = Regex("""space\.bilibili\.com/(\d+)""").find(webUrl)?.groupValues?.getOrNull(1)
    if (uid != null) {
        // NEW_TASK lets a non-activity context start the intent. A failed start, such as no app
        // for the scheme, is caught, and the next fallback is tried.
        if (runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("bilibili://space/$uid")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
    }
    // 没识别到 uid 或拉起失败：优先启动 B站包，再退到 bilibili://home
    val pm = context.packageManager
    val launchIntent = pm.getLaunchIntentForPackage("tv.danmaku.bili")
    if (launchIntent != null && runCatching { context.startActivity(launchIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
    // The web link is tried only if this also fails, and only when it is not blank; its own
    // failure is silently dropped.
    if (runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("bilibili://home")).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
    // 都不行 → 退回网页
    if (webUrl.isNotBlank()) runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(webUrl)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
internal fun HomeOptionRow(title: String, desc: String, tint: Color, onClick: () -> Unit) {
    // The whole row is the tap target, not just the icon.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            Text(desc, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        }
    }
}

/** 调起抖音 App。依次试抖音、抖音精简版、不指定包名，最后直接交给系统打开。 */
fun openDouyin(context: android.content.Context, webUrl: String) {
    // A blank link is replaced by a search page whose keyword is URL-encoded as UTF-8.
    val url = webUrl.ifBlank { "https://www.douyin.com/search/" + URLEncoder.encode("泠鸢yousa", "UTF-8") }
    // && short-circuits, so the chain stops at the first start that does not throw.
    if (!tryOpenIntent(url, context, "com.ss.android.ugc.aweme") && !tryOpenIntent(url, context, "com.ss.android.ugc.aweme.lite") && !tryOpenIntent(url, context, null)) {
        // 都不行 → 不带任何 flag 再试一次
        runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
    }
}

/** 按 url 发 ACTION_VIEW；pkg 为 null 时不指定包名，由系统自选。 */
private fun tryOpenIntent(url: String, context: android.content.Context, pkg: String?): Boolean = runCatching {
    // setPackage limits the intent to that package. If it cannot handle the link, startActivity
    // throws and this returns false.
    context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)).apply { addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); if (pkg != null) setPackage(pkg) })
}.isSuccess

/**
 * Takes setters instead of state so it can live outside the composable; ToolsScreen supplies
 * closures over its own variables. A "tab" action with a negative tab index does nothing.
 */
private fun openEntry(onOpenTab: (Int) -> Unit, openTool: (Tool?) -> Unit, setHomeBili: (String) -> Unit, setHomeDouyin: (String) -> Unit, showHomePicker: () -> Unit, showNotice: (String?) -> Unit, context: Context, handler: UriHandler, entry: ToolEntry) {
    // Matching is exact and case-sensitive on the action string.
    when (entry.action) {
        "live" -> openTool(Tool.LIVE)
        "danmaku" -> openTool(Tool.DANMAKU)
        "countdown" -> openTool(Tool.COUNTDOWN)
        "groups" -> openTool(Tool.GROUPS)
        "gallery" -> openTool(Tool.GALLERY)
        "feed" -> openTool(Tool.FEED)
        "niaohan" -> openTool(Tool.NIAOHAN)
        "tab" -> if (entry.tab >= 0) onOpenTab(entry.tab)
        // 抖音：url 为空时走搜索
        "douyin" -> {
            // Uses the same fallback search link as openDouyin, but the last step here goes
            // through UriHandler instead of a flagless intent.
            val url = entry.url.takeIf { it.isNotBlank() } ?: ("https://www.douyin.com/search/" + URLEncoder.encode("泠鸢yousa", "UTF-8"))
            // 依次试抖音 → 精简版 → 不指定包名，都失败再交给 UriHandler
            if (!tryOpenIntent(url, context, "com.ss.android.ugc.aweme") && !tryOpenIntent(url, context, "com.ss.android.ugc.aweme.lite") && !tryOpenIntent(url, context, null)) {
                // Failure to open is swallowed, so the tap simply does nothing.
                runCatching { handler.openUri(url) }
            }
        }
        "home" -> { setHomeBili(entry.url); setHomeDouyin(entry.url2); showHomePicker() }
        "notice" -> showNotice(entry.message ?: "还没有内容")
        // 其它动作：有链接就直接打开
        else -> {
            // An unknown action with a blank url does nothing at all.
            if (entry.url.isNotBlank()) runCatching { handler.openUri(entry.url) }
        }
    }
}
