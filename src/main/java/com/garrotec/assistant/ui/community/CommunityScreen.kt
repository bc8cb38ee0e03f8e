/*
 * Renders a scrollable community page from an AppConfig: a titled list of community link rows,
 * then a titled group list, then a dimmed note saying that posting happens on outside platforms
 * and that links and groups live in a bundled JSON file, then bottom spacing. It keeps no state
 * beyond the scroll position, so its content changes only when the config passed in changes.
 */
package com.garrotec.assistant.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.ui.common.GroupList
import com.garrotec.assistant.ui.common.LinkRow
import com.garrotec.assistant.ui.common.SectionTitle

/** 社区：入口与群聊。发帖功能交给平台/QQ，这里只汇总链接。 */
@Composable
fun CommunityScreen(config: AppConfig, modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("社区入口")
        // One LinkRow per community entry, in config order; an empty list leaves only the section
        // title.
        config.community.forEach { LinkRow(it) }

        SectionTitle("推荐群聊")
        GroupList(config.groups)

        Text(
            "本 App 不提供社区发帖功能：粉丝交流发生在 B 站、微博、QQ 群等现有平台，" +
                "这里只做汇总与跳转。\n\n群聊与链接都写在 assets/config/app.json 里，改完重新打包即可更新。",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(24.dp))
    }
}
