/*
 * Implements ForumBackend by forwarding each call unchanged to SupabaseApi. Posts, likes, featured
 * flags, comments, chat messages and connection tests all pass through with the same arguments and
 * results. The object holds no state and adds no checks, so any change to a SupabaseApi signature
 * has to be mirrored here.
 */
package com.garrotec.assistant.data

import android.content.Context

/** Supabase 直连后端。 */
object SupabaseBackend : ForumBackend {
    /**
     * This is the label this backend reports through ForumBackend.
     */
    override val name = "Supabase"
    override suspend fun listPosts(context: Context) = SupabaseApi.listPosts(context)
    override suspend fun addPost(context: Context, title: String, body: String, author: String, region: String) =
        SupabaseApi.addPost(context, title, body, author, region)
    override suspend fun deletePost(context: Context, id: String) = SupabaseApi.deletePost(context, id)
    override suspend fun setLikes(context: Context, id: String, likes: Int) = SupabaseApi.setLikes(context, id, likes)
    override suspend fun setFeatured(context: Context, id: String, featured: Boolean) = SupabaseApi.setFeatured(context, id, featured)
    override suspend fun addComment(context: Context, postId: String, author: String, body: String) =
        SupabaseApi.addComment(context, postId, author, body)
    override suspend fun listMessages(context: Context, room: String) = SupabaseApi.listMessages(context, room)
    override suspend fun sendMessage(context: Context, room: String, author: String, text: String, media: String) =
        SupabaseApi.sendMessage(context, room, author, text, media)
    /**
     * The url and key come from the caller and are passed straight through, not read from storage
     * here.
     */
    override suspend fun test(context: Context, url: String, key: String) = SupabaseApi.test(context, url, key)
}
