/*
 * Polls live-room info for one user while the ViewModel lives and publishes each result as a
 * LiveState. A loop in viewModelScope calls refreshOnce and then waits the poll interval, ending
 * when the scope is cancelled. Each refresh publishes Loading first, then Ready or Error.
 */
package com.garrotec.assistant.ui.live

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garrotec.assistant.data.LiveApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveViewModel(private val uid: Long, pollSeconds: Int) : ViewModel() {

    private val _state = MutableStateFlow<LiveState>(LiveState.Loading)
    val state: StateFlow<LiveState> = _state

    init {
        viewModelScope.launch {
            while (isActive) {
                refreshOnce()
                // The interval is clamped to 5–600 seconds, so 2 gives 5000 ms and 900 gives
                // 600000 ms.
                val interval = pollSeconds.coerceIn(5, 600) * 1_000L
                delay(interval)
            }
        }
    }

    suspend fun refreshOnce() {
        _state.value = LiveState.Loading
        val result = LiveApi.fetchLiveInfo(uid)
        _state.value = result.fold(
            onSuccess = { LiveState.Ready(it) },
            onFailure = { LiveState.Error(it.message ?: "网络错误") },
        )
    }

    companion object {
        fun factory(uid: Long, pollSeconds: Int): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { LiveViewModel(uid, pollSeconds) }
            }
    }
}
