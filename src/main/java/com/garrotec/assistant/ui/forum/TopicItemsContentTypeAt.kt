package com.garrotec.assistant.ui.forum

// Maps a lazy-list index to the content type of the topic at that index.
class TopicItemsContentTypeAt(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    /**
     * The result may be null. An out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
