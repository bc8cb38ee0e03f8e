package com.garrotec.assistant.data

/** 自托管后端的健康检查结果。 */
data class ServerStatus(
    val ok: Boolean,
    val baseUrl: String,
    val latencyMs: Long,
    val message: String,
    val serverName: String = "",
    val serverVersion: String = "",
    val https: Boolean = false,
)
