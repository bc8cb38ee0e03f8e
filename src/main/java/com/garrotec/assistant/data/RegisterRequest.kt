/*
 * Registration payload of phone, code, nickname and device id; appVersion defaults to null.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val phone: String,
    val code: String,
    val nickname: String,
    val deviceId: String,
    val appVersion: String? = null,
)
