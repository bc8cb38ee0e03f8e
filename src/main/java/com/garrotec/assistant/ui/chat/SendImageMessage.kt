/*
 * Sends an image reference to a room, then increments tick.
 */
package com.garrotec.assistant.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.garrotec.assistant.data.Backend

suspend fun sendImageMessage(
    context: Context,
    room: String,
    myName: String,
    name: String,
    tick: MutableIntState
) {
    // Text is empty; the name is sent prefixed with img:.
    Backend.current(context).sendMessage(context, room, myName, "", "img:$name")
    tick.value += 1
}
