/*
 * Shows the live monitor screen by handing the whole configuration to LiveMonitorContent
 * unchanged.
 */
package com.garrotec.assistant.ui.tools

import androidx.compose.runtime.Composable
import com.garrotec.assistant.data.AppConfig
import com.garrotec.assistant.ui.live.LiveMonitorContent

@Composable
internal fun LiveContent(config: AppConfig) {
    LiveMonitorContent(config)
}
