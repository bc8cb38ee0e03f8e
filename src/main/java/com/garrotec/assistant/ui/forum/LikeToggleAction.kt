/*
 * Wraps the cloud like toggle as a no-argument click callback. Each call launches toggleLike for
 * the held post in the given scope and returns at once, and the coroutine bumps refresh later.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.garrotec.assistant.data.ForumPost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LikeToggleAction(private val scope: CoroutineScope, private val ctx: Context, private val post: ForumPost, private val refresh: MutableIntState) : () -> Unit {
    override fun invoke() {
        scope.launch {
            toggleLike(ctx, post, refresh)
        }
    }
}
