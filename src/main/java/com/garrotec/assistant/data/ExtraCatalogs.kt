/*
 * Reads bundled JSON assets into album intros and a live playlist, using a decoder that skips
 * unknown keys. Any read or parse failure is logged and replaced by an empty list or a default
 * LivePlaylistFile, so callers never get an exception. liveMeta and liveTracks each read and parse
 * the playlist asset again, since nothing is cached between calls.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.util.Log
import kotlinx.serialization.json.Json

/**
 * 全部从本地 assets 下的 JSON 读取。
 */
object ExtraCatalogs {

    private const val TAG = "ExtraCatalogs"
    private val json = Json { ignoreUnknownKeys = true }

    fun albums(context: Context): List<AlbumIntro> = try {
        json.decodeFromString<AlbumIntroFile>(
            context.assets.open("config/albums_intro.json").bufferedReader().use { it.readText() },
        ).albums
    } catch (e: Exception) {
        Log.e(TAG, "读取 albums_intro.json 失败", e)
        emptyList()
    }

    private fun livePlaylist(context: Context): LivePlaylistFile = try {
        json.decodeFromString<LivePlaylistFile>(
            context.assets.open("config/live_playlist.json").bufferedReader().use { it.readText() },
        )
    } catch (e: Exception) {
        Log.e(TAG, "读取 live_playlist.json 失败", e)
        LivePlaylistFile()
    }

    /** 直播歌单的元数据 */
    data class LiveMeta(
        val name: String,
        val dj: String,
        val cover: String,
        val total: Int,
        val radioId: Long = 0L,
    )

    fun liveMeta(context: Context): LiveMeta {
        val f = livePlaylist(context)
        /**
         * A total of zero or less falls back to the item count; for example, total 0 with 12 items
         * gives 12.
         */
        return LiveMeta(f.name, f.dj, f.cover, f.total.takeIf { it > 0 } ?: f.items.size, f.radioId)
    }

    fun liveTracks(context: Context): List<LiveTrack> = livePlaylist(context).items
}
