/*
 * Serializable sync upload body: a payload plus optional revision and device identifiers.
 */
package com.garrotec.assistant.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncPutRequest(
    val payload: String,
    val ifRevision: Long? = null,
    val deviceId: String? = null,
)
