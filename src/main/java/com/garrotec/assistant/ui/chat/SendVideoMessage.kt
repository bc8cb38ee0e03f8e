package com.garrotec.assistant.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.garrotec.assistant.data.Backend

suspend fun sendVideoMessage(
    context: Context,
    room: String,
    myName: String,
    name: String,
    tick: MutableIntState
) {
    val b = Backend.current(context)
    // Text stays blank and the name goes with a vid: prefix, e.g. "vid:a.mp4".
    b.sendMessage(context, room, myName, "", "vid:$name")
    // Bumped only after sendMessage returns, so a send that throws leaves tick unchanged.
    tick.value += 1
}
