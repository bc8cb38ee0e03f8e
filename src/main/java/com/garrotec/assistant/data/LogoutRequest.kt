/*
 * Serializable logout body that identifies the device by deviceId alone.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(val deviceId: String)
