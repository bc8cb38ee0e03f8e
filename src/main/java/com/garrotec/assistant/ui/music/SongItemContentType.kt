/*
 * Turns a per-song content-type function into an index lookup that reads items at that position.
 */
package com.garrotec.assistant.ui.music

import com.garrotec.assistant.data.SongEntry

private class SongItemContentType(
    private val contentType: (SongEntry) -> Any?,
    private val items: List<SongEntry>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
