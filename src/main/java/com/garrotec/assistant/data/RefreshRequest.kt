/*
 * Serializable body that pairs a refresh token with a device id.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
    val deviceId: String,
)
