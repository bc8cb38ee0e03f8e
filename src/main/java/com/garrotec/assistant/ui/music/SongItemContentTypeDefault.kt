/*
 * Content-type function returning null for every song it is given.
 */
package com.garrotec.assistant.ui.music

import com.garrotec.assistant.data.SongEntry

private object SongItemContentTypeDefault : (SongEntry) -> Any? {
    override operator fun invoke(item: SongEntry): Any? = null
}
