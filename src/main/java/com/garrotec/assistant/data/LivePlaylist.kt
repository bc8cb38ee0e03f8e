package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/** 直播歌单（assets/config/live_playlist.json）。total ≤ 0 时按 items 条数计。 */
@Serializable
data class LivePlaylistFile(
    val name: String = "",
    val dj: String = "",
    val cover: String = "",
    val total: Int = 0,
    /** 网易云电台 id；0 = 不显示电台入口 */
    val radioId: Long = 0L,
    val items: List<LiveTrack> = emptyList(),
)

/**
 * 直播歌单的一首。
 * @property t 曲名
 * @property n 期内序号
 * @property id 网易云节目 id，url 为其网页地址
 * @property bv B站回放 BV 号，pi 为分 P（≤ 0 = 无）
 * @property th 缩略图，assets 下的相对路径
 */
@Serializable
data class LiveTrack(
    val t: String = "",
    val n: Int = 0,
    val id: Long = 0L,
    val url: String = "",
    val bv: String = "",
    val pi: Int = 0,
    val th: String = "",
    /** yyyy-MM-dd / yyyy-MM / yyyy */
    val dateText: String = "",
    val durationText: String = "",
)

/** 专辑介绍（assets/config/albums_intro.json）。 */
@Serializable
data class AlbumIntroFile(
    val albums: List<AlbumIntro> = emptyList(),
)

@Serializable
data class AlbumIntro(
    val name: String = "",
    val date: String = "",
    val cover: String = "",
    val intro: String = "",
    val tracks: List<String> = emptyList(),
)
