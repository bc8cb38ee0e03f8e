/*
 * Deletes a post through the context's current backend, then signals the change.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import com.garrotec.assistant.data.Backend
import com.garrotec.assistant.data.ForumPost

internal suspend fun deletePostAndNotify(
    context: Context,
    post: ForumPost,
    onChanged: () -> Unit,
) {
    Backend.current(context).deletePost(context, post.id)
    // Skipped if deletePost throws.
    onChanged()
}
