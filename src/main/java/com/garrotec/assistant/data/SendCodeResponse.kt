/*
 * Reply carrying ttlSeconds, a time-to-live in seconds, and devCode, which is null when absent.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val ttlSeconds: Long,
    val devCode: String? = null,
)
