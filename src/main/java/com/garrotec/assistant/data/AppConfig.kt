package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/**
 * 应用配置（assets/config/app.json）。每项都有默认值，文件缺失或损坏时用 AppConfig()。
 */
@Serializable
data class AppConfig(
    val up: UpInfo = UpInfo(),
    /** 纪念日，date 为 "MM-dd" */
    val events: List<EventItem> = emptyList(),
    val community: List<LinkItem> = emptyList(),
    val groups: List<GroupItem> = emptyList(),
    val livePollSeconds: Int = 60,
    val danmakuPresets: List<String> = emptyList(),
    /** 工具子页切换动画的默认 key（PageAnim），用户未选时使用 */
    val pageAnim: String = "",
    val toolCategories: List<ToolCategory> = DefaultTools.categories,
    val toolEntries: List<ToolEntry> = DefaultTools.entries,
    /** 图库：标题 + 图片地址（file:///android_asset/... 或 https） */
    val gallery: List<LinkItem> = emptyList(),
    /** 鸟憨贴贴页打开的链接 */
    val niaohan: List<LinkItem> = emptyList(),
    /** 聊天收件箱里的公告 */
    val notices: List<NoticeItem> = emptyList(),
)

/** UP 主信息；official 为官方账号链接。 */
@Serializable
data class UpInfo(
    val uid: Long = 282994L,
    val name: String = "泠鸢yousa",
    val roomId: Long = 0L,
    val official: List<LinkItem> = emptyList(),
)

/** 纪念日：date 为 "MM-dd"。 */
@Serializable
data class EventItem(
    val date: String = "",
    val title: String = "",
    val note: String = "",
)

@Serializable
data class LinkItem(
    val title: String = "",
    val url: String = "",
)

/** 推荐群聊：群名、群号、说明、加群链接。 */
@Serializable
data class GroupItem(
    val name: String = "",
    val number: String = "",
    val note: String = "",
    val url: String = "",
)

@Serializable
data class NoticeItem(
    val title: String = "",
    val body: String = "",
)
