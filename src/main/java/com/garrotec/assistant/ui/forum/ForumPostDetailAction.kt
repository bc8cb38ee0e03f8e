/*
 * A click handler that picks a post for the detail view by storing it in the shared detail-target
 * state.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.runtime.MutableState

import com.garrotec.assistant.data.ForumPost

internal class ForumPostDetailAction(
    private val post: ForumPost,
    private val detailTarget: MutableState<ForumPost?>,
) : () -> Unit {
    override fun invoke() {
        detailTarget.value = post
    }
}
