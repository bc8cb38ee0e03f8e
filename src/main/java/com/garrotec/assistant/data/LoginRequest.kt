/*
 * Serializable login body; appVersion may be omitted and defaults to null.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val phone: String,
    val code: String,
    val deviceId: String,
    val appVersion: String? = null
)
