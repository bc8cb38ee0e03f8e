/*
 * Shows the reply at index as a card titled with its author and post title, with its text as the
 * body.
 */
package com.garrotec.assistant.ui.chat

import androidx.compose.runtime.Composable

@Composable
internal fun ReplyItemContent(
    replies: List<ReplyItem>,
    index: Int,
) {
        val reply = replies[index]
        InfoCard(title = "${reply.author} 回复了《${reply.postTitle}》", body = reply.text)
}
