/*
 * A click handler that toggles the like on one post through ForumStore, bumps the shared refresh
 * counter, and then calls onChange.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.ForumStore

internal class ForumPostLikeAction(
    private val context: Context,
    private val post: ForumPost,
    private val onChange: () -> Unit,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        ForumStore.toggleLike(context, post.id)
        // Incrementing gives every toggle a new counter value, so each click is seen as a change.
        refresh.intValue++
        onChange()
    }
}
