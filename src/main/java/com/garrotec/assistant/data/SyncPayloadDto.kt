package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/** 同步用的带版本号的 JSON 载荷。 */
@Serializable
data class SyncPayloadDto(
    val key: String,
    val payload: String,
    val revision: Long,
    val updatedAt: String,
)
