/*
 * Immutable snapshot of one live room, with the raw reply body kept.
 */
package com.garrotec.assistant.data

data class LiveInfo(
    val isLive: Boolean,
    val roomId: Long,
    val title: String,
    val online: Long,
    val url: String,
    val cover: String,
    val raw: String,
)
