/*
 * Loads one user's card into a StateFlow of HomeFeedState, fetching once on creation and again on
 * each refresh call. A failed fetch keeps the earlier card and video list, and the error message
 * is shortened for display.
 */
package com.garrotec.assistant.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.garrotec.assistant.data.BiliContentApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel(private val uid: Long) : ViewModel() {

    private val _state = MutableStateFlow(HomeFeedState())
    val state: StateFlow<HomeFeedState> = _state

    init {
        refresh()
    }

    fun refresh(force: Boolean = false) {
        viewModelScope.launch {
            val cur = _state.value
            _state.value = cur.copy(loading = true, error = null)
            val result = BiliContentApi.fetchUserCard(uid, force)
            // When the fetch yields no card, the last card stays, so the screen shows old data
            // beside the error instead of going blank.
            val card = result.getOrNull() ?: cur.card
            _state.value = HomeFeedState(
                loading = false,
                card = card,
                videos = cur.videos,
                error = result.exceptionOrNull()?.let { brief(it) },
            )
        }
    }

    private fun brief(t: Throwable): String {
        val m = t.message ?: "内容加载失败"
        // A message longer than 40 characters becomes its first 40 plus an ellipsis, so 50
        // characters turn into 41.
        return if (m.length > 40) m.take(40) + "…" else m
    }

    companion object {
        fun factory(uid: Long): ViewModelProvider.Factory = viewModelFactory {
            initializer { HomeViewModel(uid) }
        }
    }
}
