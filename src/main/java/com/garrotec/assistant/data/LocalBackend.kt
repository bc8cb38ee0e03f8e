package com.garrotec.assistant.data

import android.content.Context

/** 本机后端：帖子存 [ForumStore]，聊天存 [ChatStore]，不联网。 */
object LocalBackend : ForumBackend {
    override val name = "本机"
    override suspend fun listPosts(context: Context) = ForumStore.posts(context)
    override suspend fun addPost(context: Context, title: String, body: String, author: String, region: String): Boolean {
        ForumStore.add(context, title, body, author, region)
        return true
    }
    override suspend fun deletePost(context: Context, id: String): Boolean {
        ForumStore.remove(context, id)
        return true
    }
    override suspend fun addComment(context: Context, postId: String, author: String, body: String): Boolean {
        ForumStore.addComment(context, postId, author, body)
        return true
    }
    override suspend fun setLikes(context: Context, id: String, likes: Int): Boolean {
        ForumStore.setLikes(context, id, likes)
        return true
    }
    override suspend fun setFeatured(context: Context, id: String, featured: Boolean): Boolean {
        ForumStore.setFeatured(context, id, featured)
        return true
    }
    override suspend fun listMessages(context: Context, room: String) = ChatStore.messages(context, room)
    override suspend fun sendMessage(context: Context, room: String, author: String, text: String, media: String): Boolean {
        ChatStore.send(context, room, author, text, media)
        return true
    }
    override suspend fun test(context: Context, url: String, key: String): Result<String> =
        Result.failure(IllegalStateException("未设置云端（Supabase），当前只存在本机"))
}
