/*
 * Draws each group as a tappable card stacked in a plain Column that the host page scrolls,
 * showing the name, an optional number and an optional note; tapping a card opens the group's url.
 */
package com.garrotec.assistant.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.GroupItem

/** 推荐群聊列表。普通 Column（宿主页面自己滚动）；有链接的群点开加群链接。 */
@Composable
fun GroupList(groups: List<GroupItem>) {
    // Read once per composition; the click lambdas below reuse it to hand a group's url to the
    // system.
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxWidth()) {
        // One card per group in list order; an empty list leaves an empty Column.
        for (g in groups) {
            // Clicks are disabled when url is blank, so a card without a link does nothing;
            // runCatching swallows any exception from openUri, such as no app able to open the
            // link.
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)
                    .clickable(enabled = g.url.isNotBlank()) { runCatching { uriHandler.openUri(g.url) } },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text(g.name, style = MaterialTheme.typography.bodyLarge)
                    // The number and note rows are skipped when blank, so a group with only a name
                    // shows a single line.
                    if (g.number.isNotBlank()) Text("群号：${g.number}", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
                    if (g.note.isNotBlank()) Text(g.note, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
            }
        }
    }
}
