/*
 * Turns a list index into the key of the post at that position in items.
 */
package com.garrotec.assistant.ui.forum

import com.garrotec.assistant.data.ForumPost

class ForumPostListItemKey(private val key: (ForumPost) -> String, private val items: List<ForumPost>) : (Int) -> String {
    override fun invoke(index: Int): String {
        return key(items[index])
    }
}
