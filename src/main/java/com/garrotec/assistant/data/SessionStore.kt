/*
 * Persists the logged-in Session in a private SharedPreferences file and also holds a per-install
 * device id there. load returns null unless both tokens are present, and it fills deviceId from
 * deviceId() rather than from saved session data. save never writes the device id. clear wipes the
 * file and writes the id back, so the id survives logout.
 */
package com.garrotec.assistant.data

import android.content.Context

import java.util.UUID

/** 会话持久化（SharedPreferences）。 */
object SessionStore {
    private const val PREFS = "session"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_PHONE = "phone_masked"
    private const val KEY_AVATAR = "avatar_url"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_DEVICE = "device_id"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 设备 id 首次生成后固定，退出登录也保留。 */
    fun deviceId(context: Context): String {
        val p = prefs(context)
        return p.getString(KEY_DEVICE, null) ?: run {
            // The id is "and-" plus the first 16 characters of a random UUID string, hyphens
            // included, and it is stored immediately so later calls return the same value.
            val id = "and-" + UUID.randomUUID().toString().take(16)
            p.edit().putString(KEY_DEVICE, id).apply()
            id
        }
    }

    fun load(context: Context): Session? {
        val p = prefs(context)
        // A missing token on either side means no session. The other fields fall back to 0 or to
        // their defaults.
        val access = p.getString(KEY_ACCESS, null) ?: return null
        val refresh = p.getString(KEY_REFRESH, null) ?: return null
        return Session(
            userId = p.getLong(KEY_USER_ID, 0L),
            nickname = p.getString(KEY_NICKNAME, "") ?: "",
            phoneMasked = p.getString(KEY_PHONE, "") ?: "",
            avatarUrl = p.getString(KEY_AVATAR, null),
            accessToken = access,
            refreshToken = refresh,
            deviceId = deviceId(context),
        )
    }

    /**
     * session.deviceId is ignored here. A null avatarUrl removes the avatar key, so load later
     * reads it back as null.
     */
    fun save(context: Context, session: Session) {
        prefs(context).edit()
            .putLong(KEY_USER_ID, session.userId)
            .putString(KEY_NICKNAME, session.nickname)
            .putString(KEY_PHONE, session.phoneMasked)
            .putString(KEY_AVATAR, session.avatarUrl)
            .putString(KEY_ACCESS, session.accessToken)
            .putString(KEY_REFRESH, session.refreshToken)
            .apply()
    }

    /**
     * Only the tokens change; profile fields stay as saved, so load keeps returning the same user.
     */
    fun updateTokens(context: Context, access: String, refresh: String) {
        prefs(context).edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .apply()
    }

    /** 清空会话；设备 id 保留。 */
    fun clear(context: Context) {
        // Reading first generates and captures the id before clear() wipes the file.
        val keepDevice = deviceId(context)
        prefs(context).edit().clear().apply()
        // A separate edit restores the captured id after the wipe.
        prefs(context).edit().putString(KEY_DEVICE, keepDevice).apply()
    }
}
