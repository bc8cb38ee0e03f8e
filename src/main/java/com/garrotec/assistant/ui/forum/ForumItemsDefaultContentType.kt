/*
 * Gives every forum list item the same null content type.
 */
package com.garrotec.assistant.ui.forum

object ForumItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
