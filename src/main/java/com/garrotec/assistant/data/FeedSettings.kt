/*
 * Persists the feed-monitor switch and the last discovered item in a private SharedPreferences
 * file, so a later check can tell whether an item was already seen. Reads fall back to false,
 * empty strings or 0 when a key is absent. saveLatest writes the id, title, url and check time in
 * one edit, so they are applied together. touchCheckTime moves only the timestamp and leaves the
 * stored item as it is.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences

/**
 * feed 监控的设置：开关 + 上次发现的一条（去重用）。
 */
object FeedSettings {
    private const val PREFS = "feed_monitor"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_ID = "last_id"
    private const val KEY_LAST_TITLE = "last_title"
    private const val KEY_LAST_URL = "last_url"
    private const val KEY_LAST_TIME = "last_check_at"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()
    }

    fun lastId(context: Context): String =
        prefs(context).getString(KEY_LAST_ID, "") ?: ""

    fun setLastId(context: Context, id: String) {
        prefs(context).edit().putString(KEY_LAST_ID, id).apply()
    }

    fun lastTitle(context: Context): String =
        prefs(context).getString(KEY_LAST_TITLE, "") ?: ""

    fun lastUrl(context: Context): String =
        prefs(context).getString(KEY_LAST_URL, "") ?: ""

    /**
     * 0L means no check time has been recorded yet.
     */
    fun lastCheckAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_TIME, 0L)

    /** 记录一条最新发现，并更新检查时间 */
    fun saveLatest(context: Context, id: String, title: String, url: String) {
        prefs(context).edit()
            .putString(KEY_LAST_ID, id)
            .putString(KEY_LAST_TITLE, title)
            .putString(KEY_LAST_URL, url)
            .putLong(KEY_LAST_TIME, System.currentTimeMillis())
            .apply()
    }

    fun touchCheckTime(context: Context) {
        // Writes go through apply(), which updates memory at once and queues the disk write.
        prefs(context).edit().putLong(KEY_LAST_TIME, System.currentTimeMillis()).apply()
    }
}
