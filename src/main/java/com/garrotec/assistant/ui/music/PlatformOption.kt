package com.garrotec.assistant.ui.music

/** 搜索平台选项。 */
data class PlatformOption(
    val key: String,
    val label: String,
    val hint: String = "",
)
