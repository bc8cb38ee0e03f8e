package com.garrotec.assistant.ui.chat

object NullContentType : (Any?) -> Any? {
    /**
     * Always returns null whatever the item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
