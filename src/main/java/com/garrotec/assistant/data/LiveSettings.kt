/*
 * Keeps the live reminder settings in one private SharedPreferences file. Each getter falls back
 * to false or 0 when nothing is stored, and each setter writes with apply(). The remembered
 * previous live state belongs to whichever UID is being watched, so changing the custom UID clears
 * it. effectiveUid picks between the custom UID and one supplied by the caller.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 直播提醒设置 + 上次播状态（纯本地 SharedPreferences）。
 *  - 开关：是否开启提醒，默认关。
 *  - 上次播状态：记录上一次看到的是否在播。
 *  - 自定义 UID：0 = 跟随登录号；填了就看指定 UID 的直播间。
 */
object LiveSettings {
    /**
     * Every accessor reopens this same file by name, so renaming it or any key below means earlier
     * saved values are no longer read.
     */
    private const val PREFS = "live_notify"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_LIVE = "last_live"
    private const val KEY_CUSTOM_UID = "custom_uid"
    private const val KEY_HOME_POPUP = "home_popup"
    private const val KEY_STRONG = "strong_notify"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)
    fun setEnabled(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_ENABLED, value).apply()

    fun lastLive(context: Context): Boolean = prefs(context).getBoolean(KEY_LAST_LIVE, false)
    fun setLastLive(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_LAST_LIVE, value).apply()

    /** 自定义看谁的直播 UID；0 = 跟随登录号。 */
    fun customUid(context: Context): Long = prefs(context).getLong(KEY_CUSTOM_UID, 0L)
    /**
     * A uid of 0 or below is stored as given, and effectiveUid then falls back to configUid; for
     * example, custom 0 with configUid 42 yields 42.
     */
    fun setCustomUid(context: Context, uid: Long) {
        prefs(context).edit().putLong(KEY_CUSTOM_UID, uid).apply()
        // 换了看谁：上次播状态作废。
        setLastLive(context, false)
    }

    /** 实际使用的 UID：自定义（> 0）优先，否则用 configUid。 */
    fun effectiveUid(context: Context, configUid: Long): Long =
        customUid(context).takeIf { it > 0 } ?: configUid

    /** 主页弹窗开关，默认关。 */
    fun homePopup(context: Context): Boolean = prefs(context).getBoolean(KEY_HOME_POPUP, false)
    fun setHomePopup(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_HOME_POPUP, value).apply()

    /** 强提醒开关，默认关。 */
    fun strongNotify(context: Context): Boolean = prefs(context).getBoolean(KEY_STRONG, false)
    fun setStrongNotify(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_STRONG, value).apply()
}
