/*
 * Defines the backend contract the UI calls for posts, comments, likes, featured flags and chat
 * rooms. Every operation is a suspend call taking a Context, and the mutating ones report success
 * as a Boolean.
 */
package com.garrotec.assistant.data

import android.content.Context

/**
 * 论坛后端抽象：帖子/评论/聊天的统一接口；
 * UI 只面对它，不区分底层实现。
 */
interface ForumBackend {
    val name: String

    suspend fun listPosts(context: Context): List<ForumPost>
    suspend fun addPost(context: Context, title: String, body: String, author: String, region: String): Boolean
    suspend fun deletePost(context: Context, id: String): Boolean
    suspend fun addComment(context: Context, postId: String, author: String, body: String): Boolean
    suspend fun setLikes(context: Context, id: String, likes: Int): Boolean
    suspend fun setFeatured(context: Context, id: String, featured: Boolean): Boolean
    suspend fun listMessages(context: Context, room: String): List<ChatMessage>
    /**
     * media defaults to empty, so text-only messages can leave it out.
     */
    suspend fun sendMessage(context: Context, room: String, author: String, text: String, media: String = ""): Boolean

    /** 连通性自检；成功时返回说明文案 */
    suspend fun test(context: Context, url: String, key: String): Result<String>
}
