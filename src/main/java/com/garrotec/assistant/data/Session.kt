package com.garrotec.assistant.data

/** 已登录会话。 */
data class Session(
    val userId: Long,
    val nickname: String,
    val phoneMasked: String,
    val avatarUrl: String?,
    val accessToken: String,
    val refreshToken: String,
    val deviceId: String,
)
