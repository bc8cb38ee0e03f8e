/*
 * Describes a live screen as loading, ready with room info, or failed with a message.
 */
package com.garrotec.assistant.ui.live

import com.garrotec.assistant.data.LiveInfo

sealed interface LiveState {
    data object Loading : LiveState
    data class Ready(val info: LiveInfo) : LiveState
    data class Error(val message: String) : LiveState
}
