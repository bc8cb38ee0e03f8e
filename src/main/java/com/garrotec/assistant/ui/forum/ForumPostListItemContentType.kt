/*
 * Maps a list index to the content type of the post at that index, so an index outside items
 * throws.
 */
package com.garrotec.assistant.ui.forum

import com.garrotec.assistant.data.ForumPost

class ForumPostListItemContentType(private val contentType: (ForumPost) -> String?, private val items: List<ForumPost>) : (Int) -> String? {
    override fun invoke(index: Int): String? {
        return contentType(items[index])
    }
}
