package com.garrotec.assistant.data

import android.content.Context

/**
 * 选当前后端：开了 Supabase 云同步走云端，否则走本机存储。
 * 帖子看 [SupabaseStore.forumCloud]，聊天看 [SupabaseStore.chatCloud]，两者可以不同。
 */
object Backend {
    fun current(context: Context): ForumBackend {
        val forum: ForumBackend = if (SupabaseStore.forumCloud(context)) SupabaseBackend else LocalBackend
        val chat: ForumBackend = if (SupabaseStore.chatCloud(context)) SupabaseBackend else LocalBackend
        return if (forum === chat) forum else SplitBackend(forum, chat)
    }
}

/** 论坛与聊天分走两个后端：帖子类调用交给 forum，消息类调用交给 chat。 */
private class SplitBackend(forum: ForumBackend, private val chat: ForumBackend) : ForumBackend by forum {
    override suspend fun listMessages(context: Context, room: String) = chat.listMessages(context, room)
    override suspend fun sendMessage(context: Context, room: String, author: String, text: String, media: String) =
        chat.sendMessage(context, room, author, text, media)
}
