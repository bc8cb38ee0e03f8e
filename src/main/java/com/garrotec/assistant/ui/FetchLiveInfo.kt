/*
 * Fetches live info for a uid, returning null on any exception.
 */
package com.garrotec.assistant.ui

suspend fun fetchLiveInfo(uid: Long) =
    runCatching { com.garrotec.assistant.data.LiveApi.fetchLiveInfo(uid) }.getOrNull()
