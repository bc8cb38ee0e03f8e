/*
 * Returns a random UUID created on the first call and stored in private preferences. Later calls
 * return the saved value, and a blank saved value is replaced.
 */
package com.garrotec.assistant.data

import android.content.Context
import java.util.UUID

object DeviceId {
    private const val PREFS = "device"
    private const val KEY_ID = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_ID, "") ?: ""
        if (saved.isNotBlank()) return saved
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_ID, id).apply()
        return id
    }
}
