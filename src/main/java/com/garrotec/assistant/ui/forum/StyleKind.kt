package com.garrotec.assistant.ui.forum

/** 文本样式类型 */
enum class StyleKind { BOLD, ITALIC, UNDERLINE }
