/*
 * Gives every item a null content type, so all items share one type.
 */
package com.garrotec.assistant.ui.chat

internal object HubContentNullContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
