package com.garrotec.assistant.data

/** 私聊会话摘要 */
data class DirectChat(
    val name: String,
    val lastText: String,
    val lastTime: Long,
)
