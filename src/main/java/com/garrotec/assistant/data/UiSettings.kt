/*
 * Reads and writes two UI preferences in one private SharedPreferences file, and resolves the page
 * animation by putting the stored key over a fallback the caller supplies.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences

/**
 * 简易 UI 偏好：页面切换动画风格与换页手势。
 * 存为本地 SharedPreferences。动画 key 为空串表示不做覆盖。
 */
object UiSettings {
    private const val PREFS = "ui_settings"
    private const val KEY_PAGE_ANIM = "page_anim"
    private const val KEY_GESTURE_NAV = "gesture_nav"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 当前选定的动画 key；空串=不做覆盖（默认）。 */
    fun pageAnim(context: Context): String = prefs(context).getString(KEY_PAGE_ANIM, "") ?: ""

    fun setPageAnim(context: Context, key: String) {
        // Trimming on save turns a whitespace-only key into an empty one, which then reads back as
        // no override.
        prefs(context).edit().putString(KEY_PAGE_ANIM, key.trim()).apply()
    }

    /** 左右滑换页手势。默认开启。 */
    fun gestureNav(context: Context): Boolean = prefs(context).getBoolean(KEY_GESTURE_NAV, true)

    fun setGestureNav(context: Context, value: Boolean) {
        // apply() writes in the background, so this call returns before the value reaches disk.
        prefs(context).edit().putBoolean(KEY_GESTURE_NAV, value).apply()
    }

    /**
     * 解析实际生效的动画 key：若用户已选则用之，否则回退到传入的 [fallback]。
     */
    fun effectivePageAnim(context: Context, fallback: String): String {
        val chosen = pageAnim(context)
        // Stored "" returns the fallback "slide", while stored "fade" returns "fade".
        return if (chosen.isNotBlank()) chosen else fallback
    }
}
