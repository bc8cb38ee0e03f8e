/*
 * Wraps one like update as a suspend function object; next goes unchanged to setLikes together
 * with post.id.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import com.garrotec.assistant.data.Backend
import com.garrotec.assistant.data.ForumPost
import kotlinx.coroutines.CoroutineScope

/** 点赞/取消赞：把 likes 写回后端，随后调用 onChanged。 */
private class SetLikesAction(
    private val context: Context,
    private val post: ForumPost,
    private val next: Int,
    private val onChanged: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Backend.current(context).setLikes(context, post.id, next)
        // Skipped if setLikes throws; the exception then goes to the caller.
        onChanged()
    }
}
