package com.garrotec.assistant.ui.chat

/**
 * Maps an index to the content type of items[index]; index must be in range.
 */
internal class ChatRoomItemContentType<T>(private val contentType: (item: T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
