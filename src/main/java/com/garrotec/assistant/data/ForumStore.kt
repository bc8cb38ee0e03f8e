/*
 * Keeps the local forum in one private SharedPreferences file: posts as a kotlinx JSON list,
 * followed authors and bookmarked ids as org.json arrays, and an admin flag. Each post mutation
 * reads the whole list with posts(), maps or filters it, and writes it back through save(), which
 * trims the list to MAX_POSTS. Because add() prepends, the list stays newest first, and trimming
 * drops the oldest entries.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import java.util.UUID

/**
 * 本地「话题广场」存储：存所有论坛帖（含本机发的）、关注、收藏与管理者模式。
 */
object ForumStore {
    private const val PREFS = "forum"
    private const val KEY_POSTS = "posts"
    private const val KEY_FOLLOWED = "followed_authors"
    private const val KEY_BOOKMARKS = "bookmarked_posts"
    private const val KEY_ADMIN = "admin_mode"
    private const val MAX_POSTS = 200  // 只保留最新 N 条，防无限膨胀
    /**
     * ignoreUnknownKeys lets stored posts with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Any decode failure yields an empty list, and the next save then overwrites the stored posts.
     */
    fun posts(context: Context): List<ForumPost> = try {
        val s = prefs(context).getString(KEY_POSTS, null) ?: return emptyList()
        json.decodeFromString<List<ForumPost>>(s)
    } catch (_: Throwable) {
        emptyList()
    }

    /** 新发一帖（本机），置顶并返回新帖 */
    fun add(
        context: Context,
        title: String,
        body: String,
        author: String,
        region: String = "",
        rich: String = "",
    ): ForumPost {
        val post = ForumPost(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            body = body.trim(),
            rich = rich,
            author = author.trim().ifBlank { "匿名鸟蛋" },
            region = region.trim(),
            createdAt = System.currentTimeMillis(),
        )
        // Prepending keeps the new post first, so it survives the trim in save().
        save(context, listOf(post) + posts(context))
        return post
    }

    /** 赞 / 取消赞 */
    fun toggleLike(context: Context, id: String) {
        save(context, posts(context).map {
            // The old liked value drives both fields. For example, liked=true with likes=5 becomes
            // false/4, and liked=false with likes=0 becomes true/1. If liked=true and likes=0, the
            // count would drop to -1, so the coercion keeps it at 0.
            if (it.id == id) it.copy(liked = !it.liked, likes = (it.likes + if (it.liked) -1 else 1).coerceAtLeast(0)) else it
        })
    }

    /** 直接写入某帖的赞数 */
    fun setLikes(context: Context, id: String, likes: Int) {
        // Only the count changes; the liked flag is left as it is.
        save(context, posts(context).map { if (it.id == id) it.copy(likes = likes) else it })
    }

    /** 给某帖追加一条评论 */
    fun addComment(context: Context, postId: String, author: String, body: String) {
        val c = ForumComment(
            id = UUID.randomUUID().toString(),
            author = author.trim().ifBlank { "匿名鸟蛋" },
            body = body.trim(),
            createdAt = System.currentTimeMillis(),
        )
        save(context, posts(context).map {
            // An unknown postId leaves the list unchanged, but it is still rewritten.
            if (it.id == postId) it.copy(comments = it.comments + c) else it
        })
    }

    /** 已关注的创作人（存他们的名字） */
    fun followed(context: Context): Set<String> = try {
        val s = prefs(context).getString(KEY_FOLLOWED, null) ?: return emptySet()
        val arr = JSONArray(s)
        (0 until arr.length()).map { arr.getString(it) }.toSet()
    } catch (_: Throwable) {
        emptySet()
    }

    /**
     * Matching here is exact and case-sensitive, unlike postsByAuthor.
     */
    fun isFollowed(context: Context, author: String): Boolean =
        author.isNotBlank() && followed(context).contains(author)

    /** 关注 / 取消关注某创作人 */
    fun toggleFollow(context: Context, author: String) {
        val a = author.trim()
        // Names are trimmed before being stored, and blank names are ignored.
        if (a.isBlank()) return
        val f = followed(context).toMutableSet()
        // add returns false when the name is already present, so the same call either follows or
        // unfollows.
        if (!f.add(a)) f.remove(a)
        prefs(context).edit().putString(KEY_FOLLOWED, JSONArray(f.toList()).toString()).apply()
    }

    /** 收藏的帖子 id */
    fun bookmarks(context: Context): Set<String> = try {
        val s = prefs(context).getString(KEY_BOOKMARKS, null) ?: return emptySet()
        val arr = JSONArray(s)
        (0 until arr.length()).map { arr.getString(it) }.toSet()
    } catch (_: Throwable) {
        emptySet()
    }

    fun isBookmarked(context: Context, id: String): Boolean = bookmarks(context).contains(id)

    fun toggleBookmark(context: Context, id: String) {
        val b = bookmarks(context).toMutableSet()
        // Same add-or-remove toggle as toggleFollow, keyed by post id.
        if (!b.add(id)) b.remove(id)
        prefs(context).edit().putString(KEY_BOOKMARKS, JSONArray(b.toList()).toString()).apply()
    }

    /** 某创作人的所有帖（名字不区分大小写） */
    fun postsByAuthor(context: Context, author: String): List<ForumPost> =
        if (author.isBlank()) emptyList() else posts(context).filter { it.author.equals(author, ignoreCase = true) }

    /**
     * 我的粉丝：在我的帖子下留过评论的人（不含自己），去重。
     */
    fun fansOf(context: Context, myName: String): List<String> =
        postsByAuthor(context, myName)
            .flatMap { it.comments.map { c -> c.author } }
            .filter { it.isNotBlank() && !it.equals(myName, ignoreCase = true) }
            .distinct()

    /** 设置 / 取消某帖的精选标记 */
    fun setFeatured(context: Context, id: String, value: Boolean) {
        save(context, posts(context).map { if (it.id == id) it.copy(featured = value) else it })
    }

    /** 是否开启「管理者模式」 */
    fun adminMode(context: Context): Boolean = prefs(context).getBoolean(KEY_ADMIN, false)

    fun setAdminMode(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ADMIN, value).apply()
    }

    fun remove(context: Context, id: String) {
        save(context, posts(context).filter { it.id != id })
    }

    private fun save(context: Context, list: List<ForumPost>) {
        // take keeps the first 200 entries, which are the newest because posts are prepended.
        val trimmed = list.take(MAX_POSTS)
        prefs(context).edit().putString(KEY_POSTS, json.encodeToString(trimmed)).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
