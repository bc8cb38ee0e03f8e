/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.garrotec.assistant.ui.music

object LivePlaylistItemContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
