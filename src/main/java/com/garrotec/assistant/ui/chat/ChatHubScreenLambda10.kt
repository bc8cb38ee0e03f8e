package com.garrotec.assistant.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

/**
 * The picked Uri may be null; it is passed on unchanged, so onMediaPicked10 must handle that case.
 */
internal class ChatHubScreenLambda10(private val context: Context, private val isVideo: Boolean, private val scope: CoroutineScope, private val room: String, private val myName: String, private val tick: MutableIntState) : Function1<Uri?, Unit> {
    override fun invoke(p0: Uri?) {
        onMediaPicked10(context, isVideo, scope, room, myName, tick, p0)
    }
}
