/*
 * Holds a rich-text post editor's styled TextFieldValue plus bold, italic and underline toggles,
 * all as Compose state so the UI recomposes on change. Edits arrive through onValueChange, which
 * rebuilds styling via mergeStyle with the toggles' combined span. Style buttons go through
 * applyOrToggle, and insert splices strings at the selection. runs and richJson derive the stored
 * form from the current annotated text.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration

/**
 * 富文本编辑状态。
 * 选中一段文字时按钮给该段叠加对应样式；选区折叠时按钮作为「下一段输入」的开关。
 */
class RichEditorState {
    var value by mutableStateOf(TextFieldValue(AnnotatedString("")))
        private set

    var bold by mutableStateOf(false)
        private set
    var italic by mutableStateOf(false)
        private set
    var underline by mutableStateOf(false)
        private set

    val plainText: String get() = value.text

    fun runs(): List<RichRun> = extractRuns(value.annotatedString)

    /** 样式段序列化后的 JSON。 */
    fun richJson(): String = serializeRuns(runs())

    fun onValueChange(new: TextFieldValue) {
        // 任一开关打开时，新输入的文字按开关态的样式与原有样式合并
        val anyActive = bold || italic || underline
        // The incoming value's own styles are not used: mergeStyle gets the previous annotated
        // text, the new plain text, the toggle span and whether any toggle is on.
        val annotated = mergeStyle(value.annotatedString, new.text, activeSpan(), anyActive)
        value = TextFieldValue(annotated, new.selection, new.composition)
    }

    /**
     * Toggles that are off leave their attribute null, so with all off this is an empty SpanStyle.
     */
    private fun activeSpan(): SpanStyle = SpanStyle(
        fontWeight = if (bold) FontWeight.Bold else null,
        fontStyle = if (italic) FontStyle.Italic else null,
        textDecoration = if (underline) TextDecoration.Underline else null,
    )

    private fun spanFor(which: StyleKind): SpanStyle = when (which) {
        StyleKind.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
        StyleKind.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
        StyleKind.UNDERLINE -> SpanStyle(textDecoration = TextDecoration.Underline)
    }

    /** 有选区时为选区叠加样式；选区折叠时切换对应开关。 */
    fun applyOrToggle(which: StyleKind) {
        val sel = value.selection
        // A non-empty selection gets the style over sel.min..sel.max, which also covers backward
        // selections; the toggles stay unchanged.
        if (!sel.collapsed) {
            val style = spanFor(which)
            val annotated = buildAnnotatedString {
                append(value.annotatedString)
                addStyle(style, sel.min, sel.max)
            }
            // The rebuilt value keeps the selection but drops any composition.
            value = TextFieldValue(annotated, sel)
            return
        }
        when (which) {
            StyleKind.BOLD -> bold = !bold
            StyleKind.ITALIC -> italic = !italic
            StyleKind.UNDERLINE -> underline = !underline
        }
    }

    /** 在光标处插入一串内容（替换选区），光标移到插入内容之后。 */
    fun insert(text: String) {
        val t = value.annotatedString
        val sel = value.selection
        val newText = t.text.substring(0, sel.min) + text + t.text.substring(sel.max)
        // Styles before and after the selection are kept via appendRange while inserted text is
        // unstyled; the cursor lands at sel.min plus the length, e.g. inserting "hi" at 5 leaves
        // it at 7.
        val annotated = buildAnnotatedString { appendRange(t, 0, sel.min); append(text); appendRange(t, sel.max, t.text.length) }
        value = TextFieldValue(annotated, TextRange(sel.min + text.length))
    }
}
