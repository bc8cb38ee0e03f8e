/*
 * Shows a song's details in a Compose dialog and lets the user jump to that song on a third-party
 * music platform. SongDetailDialog renders the title with role chips, album, original-version
 * link, relation note, credits and intro from a SongEntry. Its confirm button opens a second
 * picker dialog listing only platforms that have a non-blank entry in song.links. Picking one
 * calls openSongOnPlatform, which gets app deep links from intentsFor, tries them in order through
 * startActivity, and falls back to opening the stored link as a plain view URI. The picker's
 * visibility is the only state the dialog keeps itself.
 */
package com.garrotec.assistant.ui.music

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.SongEntry

/**
 * The list order sets the order of the picker buttons; each key is looked up in song.links and
 * matched against the branches of intentsFor, so a key with no branch there gets no deep links and
 * only the web fallback.
 */
private val PlatformOptions = listOf(
    PlatformOption("kugou", "酷狗音乐"),
    PlatformOption("netease", "网易云音乐"),
    PlatformOption("qq", "QQ音乐"),
    PlatformOption("bilibili", "B站")
)

/**
 * 为指定平台生成尝试用第三方 App 打开这首歌的深链：
 *   - 酷狗：复制歌名到剪贴板后打开酷狗 App
 *   - QQ：playSonglist 深链，按 songmid 打开歌曲
 *   - 网易云：orpheus://song/{id} 打开单曲
 *   - B站：bilibili://video/{BV} 打开视频
 * 全部失败时 openSongOnPlatform 的兜底是打开该歌曲自己 links 里的网页链接。
 */
private fun intentsFor(context: Context, key: String, song: SongEntry): List<Intent> {
    // A missing key becomes an empty string, so the branches below never see null; for example,
    // substringAfterLast("/") on "" gives "", which the blank checks turn into an empty intent
    // list.
    val url = song.links[key].orEmpty()
    val raw = when (key) {
        "kugou" -> {
            // 先把歌名放进剪贴板，再打开酷狗 App，由用户粘贴搜索。
            copySongToClipboard(context, song)
            // The copy happens while the list is being built, before any startActivity call, so
            // the toast appears even when the app cannot be opened and the web fallback runs
            // instead.
            listOf(Intent(Intent.ACTION_VIEW, Uri.parse("kugou://m.kugou.com")))
        }
        "qq" -> {
            // 链接最后一段作为 songmid。
            val mid = url.substringAfterLast("/")
            // substringAfterLast returns the whole string when there is no slash; for
            // ".../song/001ABC" the mid is "001ABC", and a link ending in "/" gives a blank mid
            // and no deep links.
            if (mid.isBlank()) emptyList() else listOf(
                // 先带 action=1 尝试。
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "qqmusic://qq.com/media/playSonglist?p=" +
                            Uri.encode("""{"song":[{"songmid":"$mid"}],"action":"1"}""")
                    )
                ),
                // 再试不带 action 的版本，都不行由 openSongOnPlatform 落回网页兜底。
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "qqmusic://qq.com/media/playSonglist?p=" +
                            Uri.encode("""{"song":[{"songmid":"$mid"}]}""")
                    )
                )
            )
        }
        "bilibili" -> {
            // For ".../video/BV1xx" this yields "BV1xx"; a link ending in a slash yields "", which
            // fails the BV prefix check, so only the web fallback is left.
            val bv = url.substringAfterLast("/")
            if (bv.startsWith("BV")) listOf(Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://video/$bv"))) else emptyList()
        }
        // 网易云：取链接里 id= 后的值，用 orpheus://song/{id} 打开单曲。
        "netease" -> {
            // For a link ending in "?id=123&userid=9", the text after "id=" is cut at the first
            // "&", giving "123".
            val id = url.substringAfter("id=").substringBefore("&")
            if (id.isBlank()) emptyList() else listOf(Intent(Intent.ACTION_VIEW, Uri.parse("orpheus://song/$id")))
        }
        else -> emptyList()
    }
    // addFlags returns the same Intent it changes; NEW_TASK is required when startActivity is
    // called from a Context that is not an Activity.
    return raw.map { it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
}

/** 把「歌名 + 泠鸢yousa」写进系统剪贴板并提示，配合打开酷狗 App 使用（用户在酷狗搜索框粘贴）。 */
private fun copySongToClipboard(context: Context, song: SongEntry) {
    // This title plus a fixed suffix is the exact text the user is told to paste into the app's
    // search box.
    val text = "${song.title} 泠鸢yousa"
    // runCatching swallows any failure of the service lookup, cast or toast, so the kugou branch
    // still returns its intent.
    runCatching {
        val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("歌曲", text))
        android.widget.Toast.makeText(context, "已复制「$text」，到酷狗搜索框粘贴即可", android.widget.Toast.LENGTH_LONG).show()
    }
}

/**
 * Has no return value; the result is an activity launch or nothing. Because intentsFor runs first,
 * calling this with "kugou" always attempts the clipboard copy, even if no app opens.
 */
fun openSongOnPlatform(context: Context, key: String, song: SongEntry) {
    // 依次用 startActivity 尝试各深链，任一成功即返回；失败则捕获异常试下一个。
    // 全部失败时，兜底打开该歌曲自己的网页链接。
    for (i in intentsFor(context, key, song)) {
        // A missing app surfaces as an exception from startActivity, which is ignored so the next
        // intent is tried; returning on the first success means QQ's second link form is only
        // tried when the first fails.
        try { context.startActivity(i); return } catch (e: Exception) {}
    }
    // Any failure here, such as no handler for the URI, is swallowed, so in that case the tap ends
    // with no visible effect.
    runCatching {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse(song.links[key].orEmpty()))
        context.startActivity(web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/**
 * onDismiss is invoked both by the close button and by the main dialog's own dismiss request; the
 * picker never calls it.
 */
@Composable
fun SongDetailDialog(song: SongEntry, onDismiss: () -> Unit) {
    // 是否显示"选平台"弹窗。
    var pickPlatform by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // 只列出该歌曲 links 里有链接的平台。
    val available = PlatformOptions.filter { (song.links[(it.key)]).isNullOrBlank().not() }

    // The picker is composed alongside the main dialog while the flag is true, so closing it
    // returns the user to the still-open detail dialog.
    if (pickPlatform) {
        AlertDialog(
            onDismissRequest = { pickPlatform = false },
            confirmButton = { TextButton(onClick = { pickPlatform = false }) { CancelButtonLabel() } },
            title = { PlatformDialogTitle() },
            text = {
                Column {
                    if (available.isEmpty()) {
                        Text("这首歌暂时没有可跳转的平台链接。",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium)
                    } else {
                        // Each tap clears the flag before launching, so the picker closes whether
                        // or not any app or web page opens.
                        available.forEach { p ->
                            TextButton(
                                onClick = { pickPlatform = false; openSongOnPlatform(context, p.key, song) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { PlatformOptionLabel(p) }
                        }
                    }
                }
            },
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        // confirm = 打开选平台弹窗；dismiss = 关闭
        confirmButton = {
            Button(onClick = { pickPlatform = true }, enabled = !available.isEmpty()) {
                // The label composable receives the filtered list, so it is built from the same
                // platforms the picker will show.
                PlatformButtonLabel(available)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { DismissButtonLabel() } },
        title = {
            Column {
                // 歌名 + 词曲身份标签
                Text(song.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.size(4.dp))
                // FlowRow wraps the chips onto a new line when the title area is too narrow.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // When the song has none of the three roles, RoleChips emits nothing and only
                    // the 4dp spacer remains under the title.
                    RoleChips(song)
                }
            }
        },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
            ) {
                // 专辑
                if (albumTag(song.album).isNotBlank()) {
                    // The album line appears only when albumTag returns non-blank text for this
                    // album; that text is placed before the title in book-title marks.
                    Text(
                        albumTag(song.album) + "《" + song.album + "》",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.size(8.dp))
                }
                // 原版链接（若有）
                if (song.honke.isNotBlank()) {
                    // The handler is read inside the branch, so it is only looked up for songs
                    // that have an original link; openUri is wrapped so a malformed link cannot
                    // crash the dialog.
                    val urlHandler = LocalUriHandler.current
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                            .clickable { runCatching { urlHandler.openUri(song.honke) } }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("原版", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        // Blank parts are dropped before joining with a full-width colon; owner
                        // "A" with a blank title gives "A", and both blank gives the fallback
                        // text.
                        val label = listOf(song.honkeOwner, song.honkeTitle)
                            .filter { it.isNotBlank() }.joinToString("：").ifBlank { "打开原版 MV" }
                        // weight(1f) gives the label all remaining width so the trailing open hint
                        // stays at the right edge; long labels stop at two lines with an ellipsis.
                        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f), maxLines = 2,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
                        Text("打开", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                    Spacer(Modifier.size(10.dp))
                }
                if (song.relation.isNotBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(MaterialTheme.colorScheme.tertiary.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("关联", style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(song.relation, modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f))
                    }
                    Spacer(Modifier.size(10.dp))
                }
                // 制作名单（为空时给出说明）
                if (song.credits.isEmpty()) {
                    // Every platform value other than "5sing" is described as a Bilibili upload in
                    // this message.
                    val src = if (song.platform == "5sing") "5sing" else "B站投稿"
                    Text("暂无制作名单——这首歌的来源（$src）没有提供 STAFF 信息。",
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodyMedium)
                } else {
                    Text("制作名单", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(bottom = 6.dp))
                    // creditOrder sets the display order; keys only in credits follow the known ones,
                    // and blank values are skipped.
                    song.creditOrder.forEach { k ->
                        val v = song.credits[k].orEmpty()
                        // Keys listed in creditOrder but absent from credits read as "" and get no
                        // row, so iteration order alone decides which rows appear and in what
                        // order.
                        if (v.isNotBlank()) {
                            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                                // The fixed 96dp key column lines up the values of all rows
                                // regardless of key length.
                                Text(k, modifier = Modifier.width(96.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f))
                                // Values containing the fixed name fragment are drawn in the
                                // primary color and bold; all others use the normal surface text
                                // style.
                                Text(
                                    v, modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (v.contains("泠鸢")) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = if (v.contains("泠鸢")) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }
                // The divider and heading are drawn only when an intro exists, so a song without
                // one ends at the credits section.
                if (song.intro.isNotBlank()) {
                    Spacer(Modifier.size(12.dp))
                    androidx.compose.material3.HorizontalDivider()
                    Spacer(Modifier.size(10.dp))
                    Text("歌曲介绍", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(bottom = 6.dp))
                    Text(song.intro,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}

/** 歌名后的身份小标签：词(tertiary) / 曲(secondary) / 唱(primary)，各自该身份色。 */
@Composable
internal fun RoleChips(s: SongEntry) {
    // The chips always come in the fixed order lyricist, composer, singer, each in its own theme
    // color.
    val cs = MaterialTheme.colorScheme
    val chips = listOf(
        Triple("词", s.isLyricist, cs.tertiary),
        Triple("曲", s.isComposer, cs.secondary),
        Triple("唱", s.isSinger, cs.primary),
    )
    // Each shown chip gets its own 4dp leading spacer, which adds to the FlowRow's 4dp spacing
    // between items.
    chips.forEach { (label, on, color) ->
        if (on) {
            Spacer(Modifier.width(4.dp))
            // The background is the role color at 14% alpha while the text uses the full color,
            // keeping the label readable on the tint.
            Tag(label, color.copy(alpha = 0.14f), color)
        }
    }
}

@Composable
internal fun Tag(text: String, background: Color, textColor: Color) {
    // Tag draws a rounded pill sized to its single-line label; callers supply both colors.
    Box(
        modifier = Modifier
            .background(background, RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        Text(
            text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** 选平台弹窗的标题 */
@Composable
internal fun PlatformDialogTitle() = Text("选平台")

/** 选平台弹窗的按钮：只关闭弹窗 */
@Composable
internal fun CancelButtonLabel() = Text("取消")

/** 详情弹窗的关闭按钮 */
@Composable
internal fun DismissButtonLabel() = Text("关闭")
