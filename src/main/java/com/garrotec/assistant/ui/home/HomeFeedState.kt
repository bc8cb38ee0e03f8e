/*
 * Immutable snapshot of the home screen: a loading flag, an optional user card, a video list and
 * error text.
 */
package com.garrotec.assistant.ui.home

import com.garrotec.assistant.data.UserCard
import com.garrotec.assistant.data.VideoItem

data class HomeFeedState(
    val loading: Boolean = true,
    val card: UserCard? = null,
    val videos: List<VideoItem> = emptyList(),
    val error: String? = null,
)
