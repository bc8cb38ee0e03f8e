/*
 * Renders the configured groups by passing config.groups unchanged to GroupList.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.runtime.Composable
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.ui.common.GroupList

@Composable
internal fun GroupsContent(config: AppConfig) {
    GroupList(config.groups)
}
