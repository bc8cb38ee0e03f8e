/*
 * Renders forum post bodies in Compose: inline markup (bold, underline, italic and [label](url)
 * links) becomes an AnnotatedString, and [[img:name]] / [[vid:name]] tokens are split out and
 * drawn as separate media blocks. RichPostBodyRich builds the styled string from
 * parseRuns(richJson), or from buildRichString(plain) when that gives an empty list, then slices
 * it around media tokens and hands each token to MediaBlock. RichPostBody splits raw text first
 * and styles each text segment on its own, so there a markup span cannot cross a media token.
 * Videos in MediaBlock show a cover made off the main thread and open an in-app dialog, while
 * RichPostBody hands videos to another app by intent.
 */
package com.garrotec.assistant.ui.forum

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garrotec.assistant.data.ForumMedia
import com.garrotec.assistant.data.SupabaseStorage
import com.garrotec.assistant.ui.common.PlayBadge
import com.garrotec.assistant.ui.common.VideoPlayerDialog
import com.garrotec.assistant.ui.common.VideoThumbs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Group 1 is the kind and group 2 the name, which is any run of characters other than ']';
 * "[[img:a.png]]" gives "img" and "a.png", while a name containing ']' does not match and stays as
 * text.
 */
private val MEDIA_TOKEN = Regex("\\[\\[(img|vid):([^\\]]+)]]")

/** 把简易标记 **加粗** 等渲染为带样式的文字 */
fun buildRichString(text: String): AnnotatedString {
    // The order of alternatives matters. ** is tried before * at the same position, so "**a**"
    // turns bold, not italic. Lazy groups take the shortest span, and DOT_MATCHES_ALL lets a span
    // cross line breaks. A link label holds no brackets, so it cannot start inside a [[img:..]] token.
    val pattern = Regex("\\*\\*(.+?)\\*\\*|__(.+?)__|\\*(.+?)\\*|\\[([^\\[\\]]+?)]\\((.+?)\\)", RegexOption.DOT_MATCHES_ALL)
    // idx marks how far the source text has been copied; each match first appends the unmarked
    // text from idx up to the match start.
    var idx = 0
    return buildAnnotatedString {
        pattern.findAll(text).forEach { m ->
            append(text.substring(idx, m.range.first))
            when {
                // Only the groups of the alternative that matched are non-null, so exactly one
                // branch runs per match.
                m.groups[1] != null -> { pushStyle(SpanStyle(fontWeight = FontWeight.Bold)); append(m.groups[1]!!.value); pop() }
                m.groups[2] != null -> { pushStyle(SpanStyle(textDecoration = TextDecoration.Underline)); append(m.groups[2]!!.value); pop() }
                m.groups[3] != null -> { pushStyle(SpanStyle(fontStyle = FontStyle.Italic)); append(m.groups[3]!!.value); pop() }
                m.groups[4] != null && m.groups[5] != null -> {
                    val label = m.groups[4]!!.value; val url = m.groups[5]!!.value
                    withLink(LinkAnnotation.Url(url)) {
                        pushStyle(SpanStyle(color = Color(0xFF1E6FD9), textDecoration = TextDecoration.Underline))
                        append(label); pop()
                    }
                }
            }
            // range.last is inclusive, so +1 steps past the closing marker; in "a **b** c" the
            // match covers 2..6, idx becomes 7 and " c" is appended below.
            idx = m.range.last + 1
        }
        // With no matches at all idx is still 0, so the whole text is appended unchanged here.
        if (idx < text.length) append(text.substring(idx))
    }
}

/** 按富文本 runs JSON 渲染；runs 为空时按纯文本标记渲染，媒体标记单独成块 */
@Composable
fun RichPostBodyRich(richJson: String, plain: String, modifier: Modifier = Modifier) {
    // Keyed on richJson so recomposition does not parse again.
    val runs = remember(richJson) { parseRuns(richJson) }
    // Keyed on plain as well, since the fallback path reads it.
    val annotated = remember(runs, plain) {
        if (runs.isEmpty()) buildRichString(plain)
        else annotatedFromRuns(runs)
    }
    // 按文本里的 [[img:..]]/[[vid:..]] 把视频/图片独立成块渲染，其余保持富文本样式
    val text = annotated.text
    // Tokens are searched in annotated.text, so the offsets index straight into annotated and the
    // slices keep their styles aligned.
    val parts = remember(text) {
        val out = mutableListOf<Triple<Boolean, Int, Int>>() // isMedia, start, end
        var idx = 0
        MEDIA_TOKEN.findAll(text).forEach { m ->
            if (m.range.first > idx) out += Triple(false, idx, m.range.first)
            out += Triple(true, m.range.first, m.range.last + 1)
            idx = m.range.last + 1
        }
        if (idx < text.length) out += Triple(false, idx, text.length)
        // Empty text yields one empty text part, which the blank check below then skips.
        if (out.isEmpty()) out += Triple(false, 0, text.length)
        out
    }
    Column(modifier) {
        parts.forEach { (isMedia, s, e) ->
            if (!isMedia) {
                // subSequence keeps the styles and links that fall inside the slice.
                val seg = annotated.subSequence(s, e)
                if (seg.text.isNotBlank()) Text(seg, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyMedium)
            } else {
                val token = text.substring(s, e)   // [[img:xxx]] / [[vid:xxx]]
                // "[[vid:clip.mp4]]" gives kind "vid" and name "clip.mp4"; both prefixes are
                // stripped since only one can be present.
                MediaBlock(kind = if (token.startsWith("[[img:")) "img" else "vid", name = token.removePrefix("[[img:").removePrefix("[[vid:").removeSuffix("]]"))
            }
        }
    }
}

/** 视频/图片块：图片直接显示，视频显示封面，点击弹出播放 */
@Composable
internal fun MediaBlock(kind: String, name: String) {
    val context = LocalContext.current
    Spacer(Modifier.height(8.dp))
    // Any kind other than "img" takes the video path.
    if (kind == "img") {
        AsyncImage(
            model = when {
                // A name starting with "http" is used as the URL itself, one with '/' such as
                // "posts/a.jpg" goes through SupabaseStorage.publicUrl, and anything else is
                // loaded as a local forum media file.
                name.startsWith("http") -> name
                name.contains("/") -> SupabaseStorage.publicUrl(context, name)
                else -> ForumMedia.file(context, name)
            },
            contentDescription = "图片",
            modifier = Modifier.fillMaxWidth().aspectRatio(16f/9f).clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop)
    } else {
        val file = remember(name) { ForumMedia.file(context, name) }
        // Starts from a cover already on disk; null means one still has to be generated.
        val cover = remember(name) { mutableStateOf(ForumMedia.coverFile(context, name).takeIf { it.exists() }) }
        val failed = remember(name) { mutableStateOf(false) }
        LaunchedEffect(name) {
            // Skips the work when a cover exists or an earlier attempt in this composition failed.
            if (cover.value != null || failed.value) return@LaunchedEffect
            // saveCover runs on the IO dispatcher, so generating a cover does not block the UI
            // thread.
            cover.value = withContext(Dispatchers.IO) { VideoThumbs.saveCover(context, name) }
            // A null result sets failed, so the guard above stops later attempts while this state
            // lives.
            if (cover.value == null) failed.value = true
        }
        // Not keyed on name, so an open dialog stays open if the block recomposes with a new name.
        val show = remember { mutableStateOf(false) }
        Box(Modifier.fillMaxWidth().aspectRatio(16f/9f).clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f), MaterialTheme.colorScheme.primary.copy(alpha = 0.05f))))
            .clickable { show.value = true }, contentAlignment = Alignment.Center) {
            // Without a cover only the gradient background and the play badge show.
            cover.value?.let { f -> AsyncImage(model = f, contentDescription = "视频封面", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            PlayBadge()
        }
        // Plays the local file for name; dismissing resets show and removes the dialog.
        if (show.value) VideoPlayerDialog(file) { show.value = false }
    }
    Spacer(Modifier.height(6.dp))
}

/** 渲染带媒体标记的正文：文字段落走 buildRichString，[[img:..]]/[[vid:..]] 单独渲染 */
@Composable
fun RichPostBody(text: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // 把文本按媒体标记切成 段落/媒体 片段
    val parts = remember(text) {
        val out = mutableListOf<Pair<Boolean, String>>()   // isMedia, payload("img:name"/"vid:name"/text)
        var idx = 0
        MEDIA_TOKEN.findAll(text).forEach { m ->
            if (m.range.first > idx) out += false to text.substring(idx, m.range.first)
            // The payload is rebuilt as "kind:name", for example "vid:clip.mp4".
            out += true to (m.groupValues[1] + ":" + m.groupValues[2])
            idx = m.range.last + 1
        }
        if (idx < text.length) out += false to text.substring(idx)
        // Same empty-text fallback as in RichPostBodyRich.
        if (out.isEmpty()) out += false to text
        out
    }
    Column(modifier) {
        parts.forEach { (isMedia, payload) ->
            if (!isMedia) {
                // Trimming drops line breaks around media tokens; markup is parsed per segment, so
                // a span cut by a token is left unstyled.
                if (payload.isNotBlank()) Text(buildRichString(payload.trim()), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyMedium)
            } else {
                val kind = payload.substringBefore(":")
                // substringAfter splits at the first ':', so a name that itself contains ':' is
                // kept whole.
                val name = payload.substringAfter(":")
                Spacer(Modifier.height(8.dp))
                if (kind == "img") {
                    // Unlike MediaBlock, images here are always read as local files, with no URL
                    // or storage-path handling.
                    val f = ForumMedia.file(context, name)
                    AsyncImage(model = f, contentDescription = "图片",
                        modifier = Modifier.fillMaxWidth().aspectRatio(16f/9f).clip(RoundedCornerShape(10.dp)),
                        contentScale = ContentScale.Crop)
                } else {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
                        .clickable {
                            runCatching {
                                val uri = ForumMedia.uri(context, name)
                                // FLAG_GRANT_READ_URI_PERMISSION gives the receiving app read
                                // access to the uri for this intent.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                )
                            }
                        }
                        .padding(12.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The row shows only an icon and label, with no cover image as in
                        // MediaBlock.
                        Icon(Icons.Filled.PlayArrow, contentDescription = "播放", modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Text("播放视频", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Spacers of 8dp above and 6dp below set each media block apart from the text
                // around it.
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}
