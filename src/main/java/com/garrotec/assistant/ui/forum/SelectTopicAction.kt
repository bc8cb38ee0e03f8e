/*
 * Tapping selects topic t, and tapping it again while it is selected sets the topic back to null.
 */
package com.garrotec.assistant.ui.forum

import androidx.compose.runtime.MutableState

class SelectTopicAction(private val t: String, private val topic: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        topic.value = if (topic.value == t) null else t
    }
}
