/*
 * Keeps the Supabase project URL, anon key and two sync switches in private SharedPreferences, and
 * derives from them whether chat or forum cloud sync is active. SupabaseStorage reads the URL and
 * key through this object on every call, so values written by set are used by the next upload.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Supabase 个人配置（项目 URL 与 anon key），保存在本地 SharedPreferences。
 */
object SupabaseStore {

    private const val PREFS = "supabase"
    private const val KEY_URL = "project_url"
    private const val KEY_KEY = "anon_key"
    private const val KEY_SYNC = "sync_forum"
    private const val KEY_SYNC_CHAT = "sync_chat"

    const val DEFAULT_URL = ""
    const val DEFAULT_KEY = ""

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 去掉空白、结尾的 '/' 与 "/rest/v1" 后缀 */
    private fun normalize(url: String): String = url.trim().trimEnd('/').removeSuffix("/rest/v1")

    fun url(context: Context): String = normalize(prefs(context).getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL)
        .ifBlank { DEFAULT_URL }

    fun anonKey(context: Context): String = (prefs(context).getString(KEY_KEY, DEFAULT_KEY) ?: DEFAULT_KEY)
        .trim().ifBlank { DEFAULT_KEY }

    /**
     * apply writes asynchronously: the new values are visible to the next read at once, but
     * writing them to disk may finish later.
     */
    fun set(context: Context, url: String, anonKey: String) {
        prefs(context).edit()
            .putString(KEY_URL, normalize(url))
            .putString(KEY_KEY, anonKey.trim())
            .apply()
    }

    /**
     * Removes every key, including the sync switches, which then read back as enabled.
     */
    fun clear(context: Context) { prefs(context).edit().clear().apply() }

    /** 私域论坛是否启用 Supabase 云同步（默认开启） */
    fun syncForum(context: Context): Boolean = prefs(context).getBoolean(KEY_SYNC, true)
    fun setSyncForum(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_SYNC, value).apply()

    /** 聊天是否启用 Supabase 云同步（默认开启） */
    fun syncChat(context: Context): Boolean = prefs(context).getBoolean(KEY_SYNC_CHAT, true)
    fun setSyncChat(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_SYNC_CHAT, value).apply()

    /** 是否已填了有效的 Supabase 项目 */
    fun isConfigured(context: Context): Boolean =
        url(context).startsWith("http") && anonKey(context).length > 20

    /** 聊天是否走 Supabase 云同步 */
    fun chatCloud(context: Context): Boolean = isConfigured(context) && syncChat(context)

    /** 私域论坛是否走 Supabase 云同步 */
    fun forumCloud(context: Context): Boolean = isConfigured(context) && syncForum(context)
}
