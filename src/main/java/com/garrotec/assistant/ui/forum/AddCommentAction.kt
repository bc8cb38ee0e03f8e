/*
 * A suspend function object for a post: it hands post.id, defaultName and text to addComment on
 * the current backend, then runs the callback.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import com.garrotec.assistant.data.Backend
import com.garrotec.assistant.data.ForumPost
import kotlinx.coroutines.CoroutineScope

/** 提交评论：先把评论写回后端，然后调用 onChanged。 */
internal class AddCommentAction(
    private val context: Context,
    private val post: ForumPost,
    private val defaultName: String,
    private val text: String,
    private val onChanged: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Backend.current(context).addComment(context, post.id, defaultName, text)
        // Runs only after addComment returns; if addComment throws, the callback is skipped and
        // the exception goes to whoever invoked this.
        onChanged()
    }
}
