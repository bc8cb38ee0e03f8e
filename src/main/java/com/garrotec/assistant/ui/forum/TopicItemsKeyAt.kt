package com.garrotec.assistant.ui.forum

// Maps a lazy-list index to the key of the topic at that index.
class TopicItemsKeyAt(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside 0 until items.size.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
