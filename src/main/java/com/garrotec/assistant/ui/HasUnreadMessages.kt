/*
 * Reports whether unread messages exist; exceptions from the store propagate unchanged.
 */
package com.garrotec.assistant.ui

import android.content.Context

suspend fun hasUnreadMessages(context: Context): Boolean =
    com.garrotec.assistant.data.UnreadStore.hasUnread(context)
