/*
 * Shows the niaohan links from the loaded config as tappable cards, each card handing its own url
 * to onOpenUrl, with a faded hint above when there are none.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.ConfigLoader

/** 鸟憨贴贴：app.json 里 niaohan 列出的链接，一行一个，点开走 [onOpenUrl]。 */
@Composable
fun NiaohanContent(onOpenUrl: (String) -> Unit) {
    val context = LocalContext.current
    // Remembered with no key, so the config is read once when this enters composition; later
    // changes show only after it leaves and re-enters.
    val links = remember { ConfigLoader.load(context).niaohan }
    // The loop below still runs on an empty list and draws nothing, so only this hint is shown.
    if (links.isEmpty()) {
        Text("还没有内容", modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
    for (link in links) {
        // The whole padded card is the click target, and each card captures the url of its own
        // iteration.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp).clickable { onOpenUrl(link.url) },
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            Column(Modifier.padding(16.dp)) {
                Text(link.title, style = MaterialTheme.typography.bodyLarge)
                // Long urls are cut to one line with an ellipsis here, but the full url is still
                // what goes to onOpenUrl.
                Text(link.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        }
    }
}
