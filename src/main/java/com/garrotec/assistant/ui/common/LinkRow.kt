/*
 * Renders one link as a full-width card with its title, a single-line url and a trailing arrow;
 * tapping the card hands the url to the platform uri handler.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.LinkItem

/** 一行可点的链接：标题 + 地址，点开用系统打开 */
@Composable
fun LinkRow(link: LinkItem) {
    // Read once per composition and used by the click lambda below.
    val uriHandler = LocalUriHandler.current
    // Unlike the group cards, this card is always clickable, even for a blank url; runCatching
    // discards an exception from openUri, so a bad or unhandled link just does nothing.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)
            .clickable { runCatching { uriHandler.openUri(link.url) } },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width left after the icon, so a long url is
            // cut with an ellipsis instead of pushing the arrow off the row.
            Column(Modifier.weight(1f)) {
                Text(link.title, style = MaterialTheme.typography.bodyLarge)
                Text(link.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
            // Decorative arrow with no content description, since the card's text already names
            // the link.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}
