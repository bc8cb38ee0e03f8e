/*
 * Static catalogue of tool categories and tool entries. Each category pairs an id with a display
 * label. Each entry carries two display strings, one of the CAT_ ids, an action string such as
 * link or live, and an optional url and icon.
 */
package com.garrotec.assistant.data

object DefaultTools {
    const val CAT_ALL = "all"
    const val CAT_GARROTEC = "garrotec"
    const val CAT_OFFLINE = "offline"
    const val CAT_WORKS = "works"
    const val CAT_TALK = "talk"

    /**
     * No entry uses CAT_ALL, so it appears only as a category.
     */
    val categories = listOf(
        ToolCategory(CAT_ALL, "全部"),
        ToolCategory(CAT_GARROTEC, "泠鸢yousa"),
        ToolCategory(CAT_OFFLINE, "线下"),
        ToolCategory(CAT_WORKS, "作品"),
        ToolCategory(CAT_TALK, "交流"),
    )

    /**
     * Every entry whose action is link has a url, and the bili entry has one as well.
     */
    val entries = listOf(
        ToolEntry("直播检测", "开播状态 · 人气", CAT_GARROTEC, "live", icon = "live"),
        ToolEntry("纪念日", "倒计时提醒", CAT_GARROTEC, "countdown", icon = "calendar"),
        ToolEntry("B站主页", "投稿 · 动态", CAT_GARROTEC, "bili", url = "https://space.bilibili.com/282994", icon = "bili"),
        ToolEntry("百科", "萌娘百科词条", CAT_GARROTEC, "link", url = "https://mzh.moegirl.org.cn/泠鸢yousa", icon = "wiki"),
        ToolEntry("手持弹幕", "漫展演唱会打 call", CAT_OFFLINE, "danmaku", icon = "danmaku"),
        ToolEntry("线下活动", "巡演 · 见面会 · 动态", CAT_OFFLINE, "link", url = "https://space.bilibili.com/282994/dynamic", icon = "event"),
        ToolEntry("图库", "官方物料 · 公开图片", CAT_WORKS, "gallery", icon = "gallery"),
        ToolEntry("同人二创", "站内搜索粉丝作品", CAT_WORKS, "link", url = "https://search.bilibili.com/all?keyword=%E6%B3%A0%E9%B8%A2yousa", icon = "art"),
        ToolEntry("推荐群聊", "粉丝交流群合集", CAT_TALK, "groups", icon = "group"),
    )
}
