package com.garrotec.assistant.ui.forum

import com.garrotec.assistant.data.ForumPost

// Maps a lazy-list index to the key of the post at that index.
class ForumItemsKeyAt(
    private val key: (ForumPost) -> Any,
    private val items: List<ForumPost>,
) : Function1<Int, Any> {
    /**
     * Throws IndexOutOfBoundsException when index falls outside 0 until items.size.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
