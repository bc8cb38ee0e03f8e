/*
 * Holds danmaku display settings as an immutable value, so a change is made with copy().
 */
package com.garrotec.assistant.ui.tools

data class DanmakuStyle(
    val theme: Int = 0, // index into DanmakuTheme
    val fontSize: Float = 72f,
    val bold: Boolean = true,
    val blink: Boolean = false,
    val keepOn: Boolean = true,
    val flowBg: Boolean = false // scrolling background
)
