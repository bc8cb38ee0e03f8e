/*
 * Serializable error payload whose two fields default to empty strings.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val error: String = "",
    val message: String = "",
)
