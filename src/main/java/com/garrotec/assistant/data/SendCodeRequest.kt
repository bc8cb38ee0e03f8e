/*
 * Serializable body naming the phone that a code should be sent to.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(
    val phone: String,
)
