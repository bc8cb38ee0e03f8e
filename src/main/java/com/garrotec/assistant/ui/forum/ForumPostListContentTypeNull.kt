/*
 * Content-type function that ignores its item and always returns null.
 */
package com.garrotec.assistant.ui.forum

object ForumPostListContentTypeNull : (Any?) -> String? {
    override fun invoke(item: Any?): String? {
        return null
    }
}
