/*
 * Renders each preset string as a rounded, tappable chip inside a flow row, and tapping a chip
 * passes that preset's full text to onTextChange.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.DanmakuPresetChips(
    presets: List<String>,
    onTextChange: (String) -> Unit,
) {
    for (p in presets) {
        // Clip comes before background and clickable so the fill and the touch ripple both follow
        // the rounded corners.
        Box(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
                .clickable { onTextChange(p) }
                .padding(horizontal = 10.dp, vertical = 5.dp)
        ) {
            // Newlines are shown as spaces and wrapping is off so every chip stays on one line,
            // while the text handed to onTextChange keeps its newlines.
            Text(
                p.replace("\n", " "),
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
