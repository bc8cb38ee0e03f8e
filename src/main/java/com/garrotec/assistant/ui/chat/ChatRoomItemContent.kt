package com.garrotec.assistant.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.garrotec.assistant.data.ChatMessage

// Item content for the chat room list: one bubble per message.
internal fun chatRoomItemContent(items: List<ChatMessage>): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    MessageBubble(items[index])
}
