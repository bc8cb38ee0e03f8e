package com.garrotec.assistant.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope

/**
 * The picked Uri may be null; it is passed on unchanged, so onVideoPicked must handle that case.
 */
internal class VideoPickedCallback(private val context: Context, private val isVideo: Boolean, private val scope: CoroutineScope, private val room: String, private val myName: String, private val tick: MutableIntState) : Function1<Uri?, Unit> {
    override fun invoke(uri: Uri?) {
        onVideoPicked(context, isVideo, scope, room, myName, tick, uri)
    }
}
