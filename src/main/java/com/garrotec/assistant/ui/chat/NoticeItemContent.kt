package com.garrotec.assistant.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NoticeItemContent(
    private val notices: List<Pair<String, String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within notices. first becomes the card title and second its body.
        InfoCard(title = notices[index].first, body = notices[index].second)
    }
}
