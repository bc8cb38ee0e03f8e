package com.garrotec.assistant.ui.chat

object NullItemKey : (Any?) -> Any? {
    /**
     * Always returns null whatever the item, so no item gets an explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
