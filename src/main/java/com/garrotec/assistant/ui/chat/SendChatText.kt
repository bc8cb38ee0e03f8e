/*
 * Sends text to a room through the current backend, then increments tick.
 */
package com.garrotec.assistant.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.garrotec.assistant.data.Backend

suspend fun sendChatText(
    context: Context,
    room: String,
    myName: String,
    text: String,
    tick: MutableIntState
) {
    Backend.current(context).sendMessage(context, room, myName, text)
    // Skipped if sendMessage throws, leaving tick unchanged.
    tick.value += 1
}
