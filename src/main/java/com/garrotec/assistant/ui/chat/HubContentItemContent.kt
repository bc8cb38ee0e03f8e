/*
 * Renders one row of a direct-message list. It takes the name at index from items and looks up the
 * DirectChat with that name in dmList. The row shows a person icon, the name, a one-line preview
 * of that chat's last text and a trailing arrow. Tapping anywhere on the rounded row uses the
 * click handler that HubContentOpenDm builds from onOpenDm and the name.
 */
package com.garrotec.assistant.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garrotec.assistant.data.DirectChat

@Composable
fun HubContentItemContent(
    items: List<String>,
    dmList: List<DirectChat>,
    onOpenDm: (String) -> Unit,
    index: Int,
) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        // Matches by exact name. With duplicate names the first chat wins, and with no match chat
        // is null, so the preview falls back to the placeholder.
        val chat = dmList.firstOrNull { chat -> chat.name == item }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(onClick = HubContentOpenDm(onOpenDm, item))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left over, which keeps the arrow
            // pinned to the row's end.
            Column(Modifier.weight(1f)) {
                Text(
                    text = item,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The preview is capped at 24 characters, so a 30-character message shows only its
                // first 24. A missing chat or text becomes an empty string.
                val last = chat?.lastText?.take(24).orEmpty()
                // Whitespace-only text counts as no history too and shows the fixed placeholder.
                val display = last.takeIf { it.isNotBlank() } ?: "还没有聊天记录"
                Text(
                    text = display,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
            )
        }
}
