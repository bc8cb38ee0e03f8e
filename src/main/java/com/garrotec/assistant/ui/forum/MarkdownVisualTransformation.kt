/*
 * Shows inline Markdown markers in plain text as styles while the stored text stays unchanged.
 * filter scans the string with one regex and copies plain runs and each match's inner content into
 * a display buffer. It records each displayed character's original index and adds a bold,
 * underline or italic span per match. Asterisks and double underscores left after the last match
 * are dropped from display. The recorded indices back an OffsetMapping so the cursor and selection
 * translate between both texts.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration

/**
 * 纯文本内 Markdown 即时渲染为高亮：
 * 对当前串跑 `**加粗**`、`*斜体*`、`__下划线__`，把语法位置改成样式、把分隔符隐藏，
 * 原文本身不被修改。
 */
class MarkdownVisualTransformation : VisualTransformation {

    // 匹配序号约定：1=** **  2=__ __  3=* *
    private val pattern =
        Regex("""\*\*(.*?)\*\*|__(.*?)__|(?<!\*)\*(?!\*)(.*?)(?<!\*)\*(?!\*)""", RegexOption.DOT_MATCHES_ALL)

    override fun filter(text: AnnotatedString): TransformedText {
        val src = text.text
        if (src.isEmpty()) return TransformedText(AnnotatedString(""), OffsetMapping.Identity)

        val out = StringBuilder()
        // origOffsets[k] = displayed k 对应的原始下标；超出末尾的位置映射到 src.length（光标可落末尾）
        val origOffsets = ArrayList<Int>(src.length)
        val spans = ArrayList<AnnotatedString.Range<SpanStyle>>()

        var copyUpTo = 0
        for (m in pattern.findAll(src)) {
            if (m.range.first < copyUpTo) continue
            // 普通段整体拷贝（保留换行/所有字符）
            while (copyUpTo < m.range.first) {
                out.append(src[copyUpTo]); origOffsets.add(copyUpTo); copyUpTo++
            }
            // delim is the marker width hidden on each side: 2 for ** and __, 1 for *. For
            // "a**bc**d" the match spans 1..6, so only indices 3..4 are copied and the span covers
            // display positions 1..3.
            val (style, delim) = when {
                m.groups[1] != null -> SpanStyle(fontWeight = FontWeight.Bold) to 2
                m.groups[2] != null -> SpanStyle(textDecoration = TextDecoration.Underline) to 2
                else -> SpanStyle(fontStyle = FontStyle.Italic) to 1
            }
            val spanStart = out.length
            // 仅输出内容，跳过两侧分隔符 → 实现"隐藏分隔符"
            for (k in m.range.first + delim until m.range.last - delim + 1) {
                out.append(src[k]); origOffsets.add(k)
            }
            // Empty content such as "****" adds no span, so no zero-length range is created.
            if (out.length > spanStart) spans.add(AnnotatedString.Range(style, spanStart, out.length))
            copyUpTo = m.range.last + 1
        }
        // This tail pass drops every '*' and every "__" pair after the last match; dropped
        // characters get no origOffsets entry.
        while (copyUpTo < src.length) {
            // 未闭合的残留 * 与 __ 不显示
            if (src[copyUpTo] == '*') {
                copyUpTo++; continue
            }
            if (src[copyUpTo] == '_' && copyUpTo + 1 < src.length && src[copyUpTo + 1] == '_') {
                copyUpTo += 2; continue
            }
            out.append(src[copyUpTo]); origOffsets.add(copyUpTo); copyUpTo++
        }

        val annotated = buildAnnotatedString {
            append(out.toString())
            for (s in spans) addStyle(s.item, s.start, s.end)
        }

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                // 返回首个 origOffsets[k] >= offset 的 k（因此 offset 下标的字符与其前的分隔符共享一个 transformed 位置）
                if (offset <= 0) return 0
                // Binary search relies on origOffsets rising strictly. For "a**bc**d" origOffsets
                // is [0,3,4,7]: offset 2 gives 1, so the hidden marker shares b's position; offset
                // 8 finds nothing and returns size 4, the display end.
                var lo = 0; var hi = origOffsets.size - 1; var ans = origOffsets.size
                while (lo <= hi) {
                    val mid = (lo + hi) / 2
                    if (origOffsets[mid] >= offset) { ans = mid; hi = mid - 1 } else lo = mid + 1
                }
                return ans
            }

            override fun transformedToOriginal(offset: Int): Int = when {
                offset <= 0 -> 0
                // Offsets at or past the display end map to src.length, so a cursor after trailing
                // hidden markers lands at the true end.
                offset >= origOffsets.size -> src.length
                else -> origOffsets[offset]
            }
        }
        return TransformedText(annotated, mapping)
    }
}
