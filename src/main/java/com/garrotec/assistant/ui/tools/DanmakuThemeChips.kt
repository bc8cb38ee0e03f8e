/*
 * Renders one tappable chip per DanmakuTheme entry, for use inside a FlowRow, to pick the danmaku
 * theme. The chip whose position matches style.theme is highlighted. Tapping a chip passes the
 * caller a copy of the style with that position. Nothing is stored here, so the caller must keep
 * the new style and pass it back before the highlight moves.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/* ── 弹幕主题选择胶囊：每个主题一个可点选的色块 + 名称 ── */
@Composable
fun FlowRowScope.DanmakuThemeChips(
    style: DanmakuStyle,
    onStyleChange: (DanmakuStyle) -> Unit,
) {
    // Themes are identified by their position in entries, not by the entry itself. Reordering
    // DanmakuTheme therefore changes which theme a saved index picks, and an index outside the
    // range leaves every chip unselected.
    DanmakuTheme.entries.forEachIndexed { i, t ->
        val selected = style.theme == i
        // clip comes first so the tint and the press ripple follow the rounded corners. padding
        // comes after clickable, so the whole padded capsule takes taps, not just its content.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(
                    if (selected) MaterialTheme.colorScheme.primary.copy(0.14f)
                    else MaterialTheme.colorScheme.surfaceVariant.copy(0.6f),
                )
                .clickable { onStyleChange(style.copy(theme = i)) }
                .padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 色块预览
            Box(
                Modifier
                    .size(16.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.linearGradient(t.bg)),
            )
            // Keeps a fixed gap between the gradient swatch and the label.
            Spacer(Modifier.width(6.dp))
            // The selected chip gets the primary colour and bold weight, and the others get a
            // faded onSurface. maxLines stops a long label from wrapping and making one chip
            // taller than the rest.
            Text(
                t.label,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                color = if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface.copy(0.7f),
                maxLines = 1,
            )
        }
    }
}
