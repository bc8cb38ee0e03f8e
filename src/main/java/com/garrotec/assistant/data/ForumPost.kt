package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/** 论坛帖子；rich 为富文本正文，空串时显示 body。 */
@Serializable
data class ForumPost(
    val id: String,
    val title: String,
    val body: String,
    val rich: String = "",
    val author: String,
    val authorUid: String = "",
    val region: String = "",
    val createdAt: Long,
    val likes: Int = 0,
    val liked: Boolean = false,
    val featured: Boolean = false,
    val comments: List<ForumComment> = emptyList(),
)

@Serializable
data class ForumComment(
    val id: String,
    val author: String,
    val body: String,
    val createdAt: Long,
)
