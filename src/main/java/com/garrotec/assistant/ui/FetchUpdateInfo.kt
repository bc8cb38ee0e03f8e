/*
 * Fetches update info, yielding null instead of propagating any thrown exception.
 */
package com.garrotec.assistant.ui

import android.content.Context

fun fetchUpdateInfo(context: Context): com.garrotec.assistant.data.UpdateInfo? =
    runCatching { com.garrotec.assistant.data.UpdateCenter.fetch(context) }.getOrNull()
