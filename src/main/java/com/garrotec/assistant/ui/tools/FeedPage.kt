/*
 * Renders a Compose panel that switches background feed alerts on or off, runs a manual check
 * against the feed API, sends a test notification and shows the most recent item. Its state lives
 * in remembered holders seeded from FeedSettings and FeedNotifyScheduler on first composition. A
 * manual check takes the first returned item, compares its id with the stored last id, then
 * notifies and/or saves. Afterwards it reads the stored check time, title and url back into the
 * holders. The preview row prefers the item fetched in this session and falls back to the stored
 * title and url.
 */
package com.garrotec.assistant.ui.tools

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garrotec.assistant.data.BiliFeedApi
import com.garrotec.assistant.data.BiliLink
import com.garrotec.assistant.data.FeedItem
import com.garrotec.assistant.data.FeedNotifier
import com.garrotec.assistant.data.FeedSettings
import com.garrotec.assistant.work.FeedNotifyScheduler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 动态监控的内容。 */
@Composable
fun FeedMonitorContent(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each holder is read from storage only once, when remember first runs. Stored values changed
    // elsewhere are not observed: the check label, title and url refresh only at the end of a
    // manual check.
    val enabled = remember { mutableStateOf(FeedNotifyScheduler.isEnabled(context)) }
    val lastCheckLabel = remember { mutableStateOf(fmtCheck(FeedSettings.lastCheckAt(context))) }
    val lastTitle = remember { mutableStateOf(FeedSettings.lastTitle(context)) }
    val lastUrl = remember { mutableStateOf(FeedSettings.lastUrl(context)) }
    // Stays null until a manual check succeeds. It is set back to null if that check returns an
    // empty list.
    val previewItem = remember { mutableStateOf<FeedItem?>(null) }  // 最近一条（从动态接口拿）
    val checking = remember { mutableStateOf(false) }
    // Null hides the result line; every action overwrites it with its own outcome.
    val message = remember { mutableStateOf<String?>(null) }

    // 通知权限申请
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) message.value = "没有通知权限，检测到了也发不出提醒"
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // request. The launcher callback reacts only to a denial.
    fun ensurePermission() {
        if (Build.VERSION.SDK_INT >= 33 && !FeedNotifier.canNotify(context)) {
            permLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // UI state is updated before the setting is persisted. Turning on requests permission and
    // triggers an immediate check in the same call. The permission dialog is asynchronous, so
    // checkNow does not wait for the user's answer.
    fun setOn(v: Boolean) {
        enabled.value = v
        FeedNotifyScheduler.setEnabled(context, v)
        if (v) {
            ensurePermission()
            FeedNotifyScheduler.checkNow(context)  // 立刻查一次别等 15 分钟
            message.value = "已开启，后台每 15 分钟检查一次"
        } else {
            message.value = "已关闭提醒"
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {

        // ── 开关 ──
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            // Both the row click and the Switch go through setOn, so the switch state and the
            // persisted setting change together.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { setOn(!enabled.value) }.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("有新动态时提醒我", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(2.dp))
                    Text("泠鸢yousa 发动态 / 投视频时推送通知", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
                }
                Switch(checked = enabled.value, onCheckedChange = { setOn(it) })
            }
        }

        // ── 立即检查 + 上次结果 ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "上次检查：${lastCheckLabel.value}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                modifier = Modifier.weight(1f),
            )
            // While checking is true the button is disabled, so a second tap cannot start an
            // overlapping check.
            TextButton(
                onClick = {
                    checking.value = true
                    message.value = null
                    scope.launch {
                        // The first element of the result is treated as the newest item; an empty
                        // list is reported as no content.
                        BiliFeedApi.dynamics().onSuccess { items ->
                            val latest = items.firstOrNull()
                            previewItem.value = latest
                            if (latest == null) {
                                message.value = "B站 暂时没有返回内容，稍后再试"
                            } else {
                                val lastId = FeedSettings.lastId(context)
                                when {
                                    // A blank stored id means there is no baseline yet. The
                                    // current newest item is recorded without a notification, so
                                    // the first check never alerts about content that already
                                    // exists.
                                    lastId.isBlank() -> {
                                        FeedSettings.saveLatest(context, latest.id, latest.text, latest.url)
                                        message.value = "已记录当前最新一条，之后有新内容才提醒"
                                    }
                                    // Any id different from the stored one counts as new, and only
                                    // the id is compared. The item is sent as a video when kind
                                    // equals "视频". It is then saved so the same id will not alert
                                    // again.
                                    latest.id != lastId -> {
                                        FeedNotifier.notifyNew(context, "泠鸢yousa", latest.kind == "视频", latest.text, latest.url)
                                        FeedSettings.saveLatest(context, latest.id, latest.text, latest.url)
                                        message.value = "发现新内容，已发送通知"
                                    }
                                    else -> {
                                        // Same id: only the check time is refreshed, so the "上次检查"
                                        // label still advances.
                                        FeedSettings.touchCheckTime(context)
                                        message.value = "没有新内容"
                                    }
                                }
                            }
                        }.onFailure { message.value = it.message ?: "检查失败" }
                        // Reached after either a successful or a failed fetch, before the stored
                        // values are read back and the checking flag is cleared.
                        delay(300)
                        // Reading back picks up whatever saveLatest or touchCheckTime just wrote.
                        // After a failure the label, title and url keep their previous stored
                        // values.
                        lastCheckLabel.value = fmtCheck(FeedSettings.lastCheckAt(context))
                        lastTitle.value = FeedSettings.lastTitle(context)
                        lastUrl.value = FeedSettings.lastUrl(context)
                        checking.value = false
                    }
                },
                enabled = !checking.value,
            ) { Text(if (checking.value) "检查中…" else "立即检查") }
        }

        // ── 发送测试通知 ──
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            // Ignores the enabled switch and does not request permission; it fires the
            // notification directly.
            TextButton(onClick = {
                FeedNotifier.notifyNew(context, "泠鸢yousa", false, "这是一条测试通知，点它会打开 B站 主页", "https://space.bilibili.com/282994")
                message.value = "已发送测试通知，看看通知栏"
            }) {
                Text("发送测试通知")
            }
        }

        // 结果提示
        message.value?.let {
            Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp))
        }

        // 展示「最近一条」：立即检查拿到的优先，没有就显示上次记录的
        val shown = previewItem.value
        // The fetched item wins even when its text is blank. For example, a fetched item with
        // empty text hides the whole row, although a stored title exists.
        val showText = shown?.text ?: lastTitle.value
        if (showText.isNotBlank()) {
            Text("最近一条", modifier = Modifier.padding(start = 20.dp, top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable {
                        // The url is resolved at click time with the same precedence as the text:
                        // the fetched item first, then the stored url.
                        val url = shown?.url ?: lastUrl.value
                        if (url.isNotBlank()) {
                            // 能解出 BV 号就顺手转成 av 号
                            scope.launch {
                                // For a url containing "/video/BVabc123" the group yields
                                // "BVabc123". Any other url gives null, so open receives a null
                                // aid.
                                val bv = Regex("/video/(BV[0-9A-Za-z]+)").find(url)?.groupValues?.getOrNull(1)
                                val aid = bv?.let { BiliLink.bvToAid(it) }
                                val opened = BiliLink.open(context, url, aid)
                                if (opened) {
                                    // lastResult is read right after open returns; a blank value
                                    // is shown as "未知".
                                    message.value = "打开方式：" + (BiliLink.lastResult.ifBlank { "未知" })
                                } else {
                                    message.value = "没有找到能打开的应用"
                                }
                            }
                        }
                    }
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only a fetched item carries a cover. The stored fallback shows text alone, with
                // no image or spacer.
                val cover = shown?.cover
                if (!cover.isNullOrBlank()) {
                    AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)))
                    Spacer(Modifier.width(12.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(showText, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    // listOfNotNull drops missing fields and the filter drops blank ones. A kind
                    // "A" with a time label "B" gives "A · B". If neither is present, the meta is
                    // blank and the hint text is shown instead.
                    val meta = listOfNotNull(shown?.kind, shown?.timeLabel).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(if (meta.isBlank()) "点我打开 B站 查看" else meta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f))
                }
            }
        }

        // ── 说明 ──
        Text(
            text = "· 后台最短 15 分钟检查一次（系统限制），有延迟属正常\n" +
                "· 点通知会直接用 B站 App 打开对应动态 / 视频\n" +
                "· 只在「有新内容」时提醒一次，不会重复打扰\n" +
                "· 首次开启会先记录当前最新一条，不立刻推送",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        )
    }
}

/**
 * A value of zero or below means no check has been stored yet. Otherwise the time is formatted as
 * month-day hour:minute in the device's default time zone.
 */
private fun fmtCheck(t: Long): String {
    if (t <= 0L) return "还没有检查过"
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(t))
}
