/*
 * Preset danmaku color themes, each with a display label, a two-color background list and a text
 * color. The solid themes repeat one color, so every list has two entries.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.ui.graphics.Color

enum class DanmakuTheme(val label: String, val bg: List<Color>, val fg: Color) {
    BlackWhite("黑底白字", listOf(Color.Black, Color.Black), Color.White),
    WhiteBlack("白底黑字", listOf(Color.White, Color.White), Color.Black),
    Orange("渐变橙", listOf(Color(0xFFFF512F), Color(0xFFDD2476)), Color.White),
    Green("渐变绿", listOf(Color(0xFF11998E), Color(0xFF38EF7D)), Color.White),
    Blue("渐变蓝", listOf(Color(0xFF2196F3), Color(0xFF00BCD4)), Color.White),
}
