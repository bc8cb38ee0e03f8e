/*
 * Serializable access and refresh token pair with a lifetime in seconds.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
)
