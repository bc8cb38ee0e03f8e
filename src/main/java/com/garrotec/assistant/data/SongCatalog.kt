/*
 * Reads and parses the song list asset on the first call and keeps the result in memory for later
 * calls. A read or parse failure is logged and an empty list is cached, so the file is not retried
 * while the object lives.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.util.Log

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** 歌单（assets/config/songs.json），首次访问加载一次并缓存。 */
object SongCatalog {

    /**
     * Unknown keys are ignored, so extra JSON fields do not fail parsing.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private var cache: List<SongEntry>? = null

    fun load(context: Context): List<SongEntry> {
        cache?.let { return it }
        val loaded = runCatching {
            val text = context.assets.open("config/songs.json")
                .bufferedReader().use { it.readText() }
            json.decodeFromString(ListSerializer(SongEntry.serializer()), text)
        }.onFailure { Log.e("SongCatalog", "", it) }.getOrDefault(emptyList())
        cache = loaded
        return loaded
    }
}
