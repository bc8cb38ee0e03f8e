package com.garrotec.assistant.data

/**
 * 一条消息。
 * @property media 媒体消息的 mediaId；空串 = 纯文本。
 */
data class ChatMessage(
    val id: String,
    val room: String,
    val author: String,
    val text: String,
    val time: Long,
    val mine: Boolean,
    val media: String = "",
)
