package com.garrotec.assistant.ui.forum

import com.garrotec.assistant.data.ForumPost

// Maps a lazy-list index to the content type of the post at that index.
class ForumItemsContentTypeAt(
    private val contentType: (ForumPost) -> Any?,
    private val items: List<ForumPost>,
) : Function1<Int, Any?> {
    /**
     * The result may be null. An out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
