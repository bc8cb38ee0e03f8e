package com.garrotec.assistant.ui.chat

/**
 * Maps an index to the key of items[p0]; p0 must be in range.
 */
internal class ChatRoomItemKey<T>(private val key: (item: T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    override fun invoke(p0: Int): Any {
        return key(items[p0])
    }
}
