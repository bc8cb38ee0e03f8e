/*
 * Decodes AppConfig from the bundled config/app.json asset, ignoring unknown keys. Any read or
 * decode error falls back to the default AppConfig().
 */
package com.garrotec.assistant.data

import android.content.Context
import kotlinx.serialization.json.Json

object ConfigLoader {
    private val json = Json { ignoreUnknownKeys = true }

    fun load(context: Context): AppConfig = try {
        context.assets.open("config/app.json").bufferedReader().use {
            json.decodeFromString(AppConfig.serializer(), it.readText())
        }
    } catch (e: Exception) {
        AppConfig()
    }
}
