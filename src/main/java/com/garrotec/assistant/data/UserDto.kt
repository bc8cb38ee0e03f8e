/*
 * Serializable user record; avatarUrl alone may be omitted and then defaults to null.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Long,
    val nickname: String,
    val avatarUrl: String? = null,
    val phoneMasked: String,
)
