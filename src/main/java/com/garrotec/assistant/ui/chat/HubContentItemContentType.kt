package com.garrotec.assistant.ui.chat

/**
 * Maps an index to the content type of items[p0]; p0 must be in range.
 */
internal class HubContentItemContentType<T>(private val contentType: (item: T) -> Any?, private val items: List<T>) : Function1<Int, Any?> {
    override fun invoke(p0: Int): Any? {
        return contentType(items[p0])
    }
}
