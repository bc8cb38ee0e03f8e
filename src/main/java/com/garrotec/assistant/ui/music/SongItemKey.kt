/*
 * Turns a per-song key function into an index lookup; an index outside items throws.
 */
package com.garrotec.assistant.ui.music

import com.garrotec.assistant.data.SongEntry

private class SongItemKey(
    private val key: (SongEntry) -> Any,
    private val items: List<SongEntry>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
