package com.garrotec.assistant.ui.tools

/**
 * Private, so nothing outside this file can refer to it.
 */
private enum class Tool {
    LIVE, DANMAKU, COUNTDOWN, GROUPS, GALLERY, NIAOHAN, FEED,
}
