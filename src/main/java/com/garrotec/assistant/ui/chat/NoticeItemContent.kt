/*
 * Shows the notice at index as a card, using first as the title and second as the body.
 */
package com.garrotec.assistant.ui.chat

import androidx.compose.runtime.Composable

@Composable
internal fun NoticeItemContent(
    notices: List<Pair<String, String>>,
    index: Int,
) {
        InfoCard(title = notices[index].first, body = notices[index].second)
}
