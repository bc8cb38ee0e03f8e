/*
 * Lists the forum's five post filter tabs, each carrying its Chinese display label.
 */
package com.garrotec.assistant.ui.forum

/** 帖子分类筛选（全部/关注/同城/精品/话题）。 */
enum class ForumFilter(val label: String) {
    ALL("全部"), FOLLOWING("关注"), LOCAL("同城"), FEATURED("精品"), TOPIC("话题"),
}
