package com.garrotec.assistant.ui.forum

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.ForumStore

@Composable
fun LazyItemScope.ForumPostItem(
    items: List<ForumPost>,
    index: Int,
    context: Context,
    onChange: () -> Unit,
    marks: Set<String>,
    refresh: MutableIntState,
    detailPost: MutableState<ForumPost?>
) {
    // index must be within items; an out-of-range index throws.
    val p = items[index]
    // Bookmark state comes from the marks set passed in, so it changes only when the caller
    // supplies a new set.
    val isBookmarked = marks.contains(p.id)
    PostCard(
        p,
        ForumPostLikeAction(context, p, onChange, refresh),
        ForumPostDetailAction(p, detailPost),
        { detailPost.value = p },
        {
            refresh.intValue += 1
            onChange()
        },
        bookmarked = isBookmarked,
        bookmarkClick = {
            ForumStore.toggleBookmark(context, p.id)
            refresh.intValue += 1
            onChange()
        }
    )
}
