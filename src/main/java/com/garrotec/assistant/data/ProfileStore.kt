/*
 * Stores a Profile's five text fields in a private SharedPreferences file, and the avatar as one
 * fixed file in the app's files directory. load rebuilds a Profile and uses empty strings for
 * missing keys. The setters trim their input and write with apply. listen calls back on any key
 * change and returns a function that unregisters it. saveAvatar copies into a temporary file,
 * renames it onto the avatar file, and only then stores that file's absolute path.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object ProfileStore {
    private const val PREFS = "profile"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_SIGNATURE = "signature"
    private const val KEY_AVATAR = "avatar_path"
    private const val KEY_GENDER = "gender"
    private const val KEY_REGION = "region"
    private const val AVATAR_FILE = "avatar.jpg"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(context: Context): Profile = Profile(
        nickname = prefs(context).getString(KEY_NICKNAME, "") ?: "",
        signature = prefs(context).getString(KEY_SIGNATURE, "") ?: "",
        avatarPath = prefs(context).getString(KEY_AVATAR, "") ?: "",
        gender = prefs(context).getString(KEY_GENDER, "") ?: "",
        region = prefs(context).getString(KEY_REGION, "") ?: ""
    )

    /** 资料有改动时回调 [onChange]（如登录后同步下来的云端昵称）；返回取消监听的函数。 */
    fun listen(context: Context, onChange: () -> Unit): () -> Unit {
        // The key argument is ignored, so every stored change, including a clear, reaches
        // onChange. SharedPreferences holds listeners weakly, so callers should keep the returned
        // function.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onChange() }
        prefs(context).registerOnSharedPreferenceChangeListener(listener)
        return { prefs(context).unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun setGender(context: Context, value: String) =
        prefs(context).edit().putString(KEY_GENDER, value.trim()).apply()

    fun setRegion(context: Context, value: String) =
        prefs(context).edit().putString(KEY_REGION, value.trim()).apply()

    fun setNickname(context: Context, value: String) =
        prefs(context).edit().putString(KEY_NICKNAME, value.trim()).apply()

    fun setSignature(context: Context, value: String) =
        prefs(context).edit().putString(KEY_SIGNATURE, value.trim()).apply()

    /** 把相册选中的图片复制到应用私有目录，返回是否成功 */
    fun saveAvatar(context: Context, uri: Uri): Boolean = runCatching {
        // Fixed file name, so each new avatar replaces the previous one once fully copied.
        val dest = File(context.filesDir, AVATAR_FILE)
        val part = File(context.filesDir, "$AVATAR_FILE.part")
        // A null stream makes saveAvatar return false, and copy errors become false through
        // getOrDefault. Either way the stored path and the old avatar stay unchanged.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(part).use { out -> input.copyTo(out) }
        } ?: return false
        // If the rename fails, check throws, so the path is never stored and the result becomes
        // false.
        check(part.renameTo(dest))
        prefs(context).edit().putString(KEY_AVATAR, dest.absolutePath).apply()
        true
    }.getOrDefault(false)

    fun clearAvatar(context: Context) {
        // The key is blanked before the delete, so load stops returning the path even if the file
        // cannot be removed.
        prefs(context).edit().putString(KEY_AVATAR, "").apply()
        runCatching { File(context.filesDir, AVATAR_FILE).delete() }
    }

    fun clear(context: Context) {
        // This removes every key, not only the avatar path.
        prefs(context).edit().clear().apply()
        runCatching { File(context.filesDir, AVATAR_FILE).delete() }
    }
}
