package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

/** /auth/register 与 /auth/login 的返回：用户 + 令牌（字段同 TokenPair）。 */
@Serializable
data class AuthResponse(
    val user: UserDto,
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long = 0L,
)
