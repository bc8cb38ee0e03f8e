/*
 * Plain feed entry holding text, cover, link and time label.
 */
package com.garrotec.assistant.data

data class FeedItem(
    val id: String,
    val kind: String,
    val text: String,
    val cover: String,
    val url: String,
    val timeLabel: String,
)
