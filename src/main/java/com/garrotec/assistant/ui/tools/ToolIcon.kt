package com.garrotec.assistant.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/* ── 工具图标：图标 + 着色 ── */

data class ToolIcon(val image: ImageVector, val tint: Color)
