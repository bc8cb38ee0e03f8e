/*
 * Renders a forum post editor and converts its styled text to and from storable forms.
 * RichEditorBody binds a text field and three B/I/U buttons to a RichEditorState through its
 * value, onValueChange, bold, italic, underline and applyOrToggle members. mergeStyle rebuilds an
 * AnnotatedString after an edit: it keeps the spans of the unchanged prefix and suffix and styles
 * only the changed middle, using appendRange to copy clipped spans. extractRuns cuts styled text
 * into RichRun segments. annotatedFromRuns, serializeRuns and parseRuns move those segments
 * between AnnotatedString and a JSON array, and toMarkdown renders the same segmentation as
 * markdown markers.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

/**
 * 论坛富文本编辑区：带标题的边框输入框，下方一行 B/I/U 样式切换按钮，
 * 可选的 [content] 排在按钮行右侧。
 */
@Composable
fun RichEditorBody(
    state: RichEditorState,
    modifier: Modifier = Modifier,
    content: @Composable (RowScope.() -> Unit)? = null,
) {
    Column(modifier = modifier) {
        Text(
            text = "内容",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(modifier = Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                    shape = RoundedCornerShape(4.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Every edit is passed to state::onValueChange. The field starts at four lines high
            // and grows to eight, then scrolls.
            BasicTextField(
                value = state.value,
                onValueChange = state::onValueChange,
                modifier = Modifier.fillMaxWidth(),
                readOnly = false,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                ),
                singleLine = false,
                maxLines = 8,
                minLines = 4,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row {
            EditorToolButton(
                label = "B",
                selected = state.bold,
                onClick = { state.applyOrToggle(StyleKind.BOLD) },
            )
            EditorToolButton(
                label = "I",
                selected = state.italic,
                onClick = { state.applyOrToggle(StyleKind.ITALIC) },
            )
            EditorToolButton(
                label = "U",
                selected = state.underline,
                onClick = { state.applyOrToggle(StyleKind.UNDERLINE) },
            )
            // The weighted spacer takes the free width, so the optional content sits at the right
            // end of the row.
            Spacer(Modifier.weight(1f))
            // Calling content with this Row as receiver lets it use RowScope modifiers such as
            // weight.
            if (content != null) content(this)
        }
    }
}

@Composable
fun EditorToolButton(
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // The end padding comes before background and clickable, so the 6dp gap between buttons is
    // neither coloured nor tappable; the last padding pads the label inside the coloured area.
    Box(
        modifier = Modifier
            .padding(end = 6.dp)
            .background(
                color = if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
                shape = RoundedCornerShape(8.dp),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * 对比新旧文本的公共前缀与公共后缀：
 *  - 前缀与后缀部分沿用 [old] 中原有的样式；
 *  - 中间新插入或被替换的部分在 [styleActive] 时应用 [style]，否则不带样式。
 */
internal fun mergeStyle(
    old: AnnotatedString,
    newText: String,
    style: SpanStyle,
    styleActive: Boolean,
): AnnotatedString {
    // The changed region is the part between the longest common prefix and the longest common
    // suffix. Example: old "abcd", new "abXcd" gives prefix 2 and suffix 2, so the inserted slice
    // is "X".
    val oldText = old.text
    var prefixLen = 0
    val limit = minOf(oldText.length, newText.length)
    while (prefixLen < limit && oldText[prefixLen] == newText[prefixLen]) prefixLen++
    var oldSuffix = 0
    var newSuffix = 0
    // The suffix loop stops before it reaches the prefix in either string, so the prefix and
    // suffix never overlap. Example: old "aa", new "aaa" gives prefix 2; the first check stops at
    // once with suffix 0, and the slice is the last "a". Both counters always move together.
    while (true) {
        if (oldSuffix >= oldText.length - prefixLen) break
        if (newSuffix >= newText.length - prefixLen) break
        if (oldText[oldText.length - 1 - oldSuffix] !=
            newText[newText.length - 1 - newSuffix]
        ) break
        oldSuffix++
        newSuffix++
    }
    // For a pure deletion the slice is empty, and the result is just the old prefix followed by
    // the old suffix.
    val insertedSlice = newText.substring(prefixLen, newText.length - newSuffix)
    val builder = AnnotatedString.Builder()
    // Both outer ranges are copied from old, not newText, so their spans survive. A span that
    // crossed the changed region comes out as two pieces, one on each side.
    builder.appendRange(old, 0, prefixLen)
    if (insertedSlice.isNotEmpty() && styleActive) {
        builder.pushStyle(style)
        builder.append(insertedSlice)
        builder.pop()
    } else {
        // When the style is off, the new text gets no span at all, even if it sits inside a styled
        // stretch.
        builder.append(insertedSlice)
    }
    // The suffix keeps its offsets from old. Because it matches the end of newText character for
    // character, the total text equals newText.
    builder.appendRange(old, oldText.length - oldSuffix, oldText.length)
    return builder.toAnnotatedString()
}

/**
 * Copies source.text[start, end) with each span style clipped to that range and shifted to the
 * builder's current end. Paragraph styles and annotations are not copied.
 */
internal fun AnnotatedString.Builder.appendRange(
    source: AnnotatedString,
    start: Int,
    end: Int,
) {
    // An empty or inverted range appends nothing.
    if (end <= start) return
    val sourceText = source.text
    val appendStart = length
    append(sourceText.substring(start, end))
    source.spanStyles.forEach { span ->
        val ss = maxOf(span.start, start)
        val se = minOf(span.end, end)
        if (ss < se) {
            addStyle(span.item, appendStart + (ss - start), appendStart + (se - start))
        }
    }
}

// ——— 外部用：把 AnnotatedString 转换成"可序列化"的分段结构 ———

/** 把 [AnnotatedString] 按连续相同的加粗/斜体/下划线样式切成 [RichRun] 列表。 */
fun extractRuns(a: AnnotatedString): List<RichRun> {
    val text = a.text
    if (text.isEmpty()) return emptyList()
    // A position counts as bold only if a covering span's fontWeight equals FontWeight.Bold. The
    // same exact-match rule holds for italic and underline, and other span properties such as
    // colour are ignored.
    fun bold(index: Int): Boolean = a.spanStyles.any {
        it.start <= index && index < it.end && it.item.fontWeight == FontWeight.Bold
    }
    fun italic(index: Int): Boolean = a.spanStyles.any {
        it.start <= index && index < it.end && it.item.fontStyle == FontStyle.Italic
    }
    fun underline(index: Int): Boolean = a.spanStyles.any {
        it.start <= index && index < it.end && it.item.textDecoration == TextDecoration.Underline
    }
    val runs = ArrayList<RichRun>()
    var idx = 0
    // Each run is a longest stretch of characters with the same three flags. Example: "abcd" with
    // bold on 1..3 gives "a" plain, "bc" bold, "d" plain. Every check scans all spans, so cost
    // grows with text length times span count.
    while (idx < text.length) {
        val isBold = bold(idx)
        val isItalic = italic(idx)
        val isUnderline = underline(idx)
        // The inner loop starts at idx, which always matches itself, so each run holds at least
        // one character and the outer loop always advances.
        var end = idx
        while (end < text.length &&
            bold(end) == isBold &&
            italic(end) == isItalic &&
            underline(end) == isUnderline
        ) end++
        runs.add(RichRun(text.substring(idx, end), isBold, isItalic, isUnderline))
        idx = end
    }
    return runs
}

/**
 * 把 [AnnotatedString] 按连续样式切段并转成 markdown 文本：
 *  - 加粗 → `**text**`、斜体 → `*text*`、下划线 → `__text__`，
 *    样式叠加时按"加粗在外、下划线次之、斜体在最内"组合。
 */
private fun toMarkdown(annotated: AnnotatedString): String {
    // Uses the same flag tests and segmentation as extractRuns, but writes markdown text instead
    // of RichRun objects.
    val text = annotated.text
    if (text.isEmpty()) return ""
    fun isBold(index: Int): Boolean = annotated.spanStyles.any {
        it.start <= index && index < it.end && it.item.fontWeight == FontWeight.Bold
    }
    fun isItalic(index: Int): Boolean = annotated.spanStyles.any {
        it.start <= index && index < it.end && it.item.fontStyle == FontStyle.Italic
    }
    fun isUnderline(index: Int): Boolean = annotated.spanStyles.any {
        it.start <= index && index < it.end && it.item.textDecoration == TextDecoration.Underline
    }
    val builder = StringBuilder()
    var idx = 0
    while (idx < text.length) {
        val bold = isBold(idx)
        val italic = isItalic(idx)
        val underline = isUnderline(idx)
        var end = idx
        while (end < text.length &&
            isBold(end) == bold &&
            isItalic(end) == italic &&
            isUnderline(end) == underline
        ) end++
        var slice = text.substring(idx, end)
        // Wrapping goes from the innermost marker out. Example: "hi" with all three flags becomes
        // "*hi*", then "__*hi*__", then "**__*hi*__**".
        if (italic) slice = "*$slice*"
        if (underline) slice = "__${slice}__"
        if (bold) slice = "**$slice**"
        builder.append(slice)
        idx = end
    }
    return builder.toString()
}

// ——— RichRun：AnnotatedString 与 JSON 之间的中间态 ———

/** 把 [RichRun] 列表转为 [AnnotatedString]，跳过空文本段。 */
fun annotatedFromRuns(runs: List<RichRun>): AnnotatedString {
    // A styled run gets one SpanStyle that sets only its active properties, which are exactly the
    // values extractRuns tests for. extractRuns therefore gets the same runs back, as long as no
    // run is empty and no two neighbours share all three flags (such neighbours merge).
    val builder = AnnotatedString.Builder()
    runs.forEach { run ->
        if (run.text.isEmpty()) return@forEach
        if (!run.bold && !run.italic && !run.underline) {
            builder.append(run.text)
        } else {
            builder.pushStyle(
                SpanStyle(
                    fontWeight = if (run.bold) FontWeight.Bold else null,
                    fontStyle = if (run.italic) FontStyle.Italic else null,
                    textDecoration = if (run.underline) TextDecoration.Underline else null,
                )
            )
            builder.append(run.text)
            builder.pop()
        }
    }
    return builder.toAnnotatedString()
}

/** 把 [RichRun] 列表序列化为 JSON 数组字符串，跳过空文本段。 */
fun serializeRuns(runs: List<RichRun>): String {
    // Each run becomes an object with keys t (text), b, i and u (booleans).
    val arr = org.json.JSONArray()
    runs.forEach { run ->
        if (run.text.isEmpty()) return@forEach
        arr.put(
            org.json.JSONObject()
                .put("t", run.text)
                .put("b", run.bold)
                .put("i", run.italic)
                .put("u", run.underline)
        )
    }
    return arr.toString()
}

/** 把 JSON 字符串解析为 [RichRun] 列表；空白或解析失败时返回空列表。 */
fun parseRuns(json: String): List<RichRun> {
    // A missing t reads as an empty string and is filtered out, and a missing flag reads as false.
    // Any exception, such as input that is not an array or an element that is not an object, makes
    // the whole result empty rather than partial.
    if (json.isBlank()) return emptyList()
    return runCatching {
        val arr = org.json.JSONArray(json)
        (0 until arr.length()).map { idx ->
            val obj = arr.getJSONObject(idx)
            RichRun(
                text = obj.optString("t"),
                bold = obj.optBoolean("b"),
                italic = obj.optBoolean("i"),
                underline = obj.optBoolean("u"),
            )
        }.filter { it.text.isNotEmpty() }
    }.getOrDefault(emptyList())
}
