/*
 * Plays a local video file in a full-width dialog by hosting a platform VideoView with a
 * MediaController through AndroidView; the dialog closes through onDismiss, and the player is
 * stopped when its view is released.
 */
package com.garrotec.assistant.ui.common

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

/** 播放本地视频文件的对话框（系统 VideoView + 播放控制条），点外面或返回关闭 */
@Composable
fun VideoPlayerDialog(file: File, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the box span the screen width instead of the narrower
    // default dialog width; the box then keeps a 16:9 shape.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
            // onRelease calls stopPlayback when the view leaves composition, such as when the
            // dialog closes.
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // The controller is anchored to the VideoView itself, so its play bar
                        // appears over the video.
                        setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                        setVideoPath(file.absolutePath)
                        // Playback is started from the prepared callback, so it begins by itself
                        // once the file has loaded.
                        setOnPreparedListener { start() }
                    }
                },
                onRelease = { it.stopPlayback() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
