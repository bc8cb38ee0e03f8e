package com.garrotec.assistant.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ReplyItemContent(
    private val replies: List<ReplyItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val reply = replies[index]
        // Builds the title from author and post title. index must lie within replies.
        InfoCard(title = "${reply.author} 回复了《${reply.postTitle}》", body = reply.text)
    }
}
