package com.garrotec.assistant.ui.forum

/** 一段带样式的正文片段（样式为行内格式） */
data class RichRun(
    val text: String,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
)
