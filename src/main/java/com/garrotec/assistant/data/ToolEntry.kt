package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/**
 * 工具中心的一个入口。action 决定点击行为（见 ToolsScreen.openEntry）；
 * tab 仅 action = "tab" 时使用，message 仅 action = "notice" 时使用。
 */
@Serializable
data class ToolEntry(
    val title: String = "",
    val subtitle: String = "",
    val category: String = "",
    val action: String = "",
    val url: String = "",
    val url2: String = "",
    val icon: String = "",
    val tab: Int = -1,
    val message: String? = null,
)

/** 工具分类标签。 */
@Serializable
data class ToolCategory(
    val id: String = "",
    val label: String = "",
)
