/*
 * Draws a fixed 48dp translucent black circle with a white play arrow, sized to sit over a video
 * thumbnail.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** 视频封面中间的播放角标 */
@Composable
fun PlayBadge() {
    // The 0.45 alpha background keeps the thumbnail visible behind the badge; the 30dp icon is
    // centred inside the 48dp circle.
    Box(Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.45f), CircleShape), contentAlignment = Alignment.Center) {
        Icon(Icons.Filled.PlayArrow, contentDescription = "播放", tint = Color.White, modifier = Modifier.size(30.dp))
    }
}
