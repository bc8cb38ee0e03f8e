/*
 * Keeps the backend base URL and API token in a private SharedPreferences file. Every URL read and
 * write goes through normalize, so callers get a URL with a scheme and without a trailing slash.
 * isSecure reads the stored value back through baseUrl, so it checks the normalized form.
 */
package com.garrotec.assistant.data

import android.content.Context

/**
 * 自托管后端的地址与 API 令牌。
 * 地址留空时用模拟器专用的 10.0.2.2（指向运行模拟器的电脑本机），真机上需改成服务器的局域网或公网地址（程序内可改）。
 */
object ServerStore {
    private const val PREFS = "server"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "api_token"
    const val DEFAULT_BASE_URL = "http://10.0.2.2:8080"          // 模拟器专用
    const val LAN_BASE_URL = "http://192.168.124.5:8080"                  // 与电脑同 Wi-Fi 的真机

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * When no URL is stored, the default is used; stored values are normalized again on every
     * read.
     */
    fun baseUrl(context: Context): String =
        normalize(prefs(context).getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: "")

    fun setBaseUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_BASE_URL, normalize(url)).apply()
    }

    /**
     * Removing the key, rather than storing a value, makes baseUrl fall back to DEFAULT_BASE_URL.
     */
    fun resetBaseUrl(context: Context) {
        prefs(context).edit().remove(KEY_BASE_URL).apply()
    }

    fun token(context: Context): String = prefs(context).getString(KEY_TOKEN, "") ?: ""

    /**
     * The token is trimmed before it is stored, so pasted surrounding whitespace is dropped.
     */
    fun setToken(context: Context, value: String) {
        prefs(context).edit().putString(KEY_TOKEN, value.trim()).apply()
    }

    fun isSecure(context: Context): Boolean = baseUrl(context).startsWith("https://")

    fun normalize(raw: String): String {
        var s = raw.trim().trimEnd()
        if (s.isEmpty()) return DEFAULT_BASE_URL
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            // 按主机前缀决定补 http:// 还是 https://
            val host = s.substringBefore('/')
            val local = host.startsWith("10.") || host.startsWith("") ||
                host.startsWith("127.") || host.startsWith("172.") || host.contains(":")
            s = (if (local) "http://" else "https://") + s
        }
        return s.trimEnd().trimEnd('/')
    }
}
