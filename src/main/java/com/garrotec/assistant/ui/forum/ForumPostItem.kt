package com.garrotec.assistant.ui.forum

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garrotec.assistant.data.Backend
import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.data.SupabaseStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.ForumPostItem(
    items: List<ForumPost>,
    index: Int,
    context: Context,
    onChange: () -> Unit,
    marks: Set<String>,
    refresh: MutableIntState,
    detailPost: MutableState<ForumPost?>,
    coroutineScope: CoroutineScope,
    admin: Boolean,
    likedIds: MutableState<Set<String>>,
    followed: Set<String>,
) {
    // index must be within items; an out-of-range index throws.
    val p = items[index]
    // Bookmark state comes from the marks set passed in, so it changes only when the caller
    // supplies a new set.
    val isBookmarked = marks.contains(p.id)
    val cloud = SupabaseStore.forumCloud(context)
    // Rebuilt when the coroutine scope, context or post instance changes, so a like always
    // targets the current post. Cloud posts toggle through the like RPC, local ones in ForumStore.
    val onLike = remember(coroutineScope, context, p, cloud) {
        if (cloud) LikeToggleAction(coroutineScope, context, p, refresh)
        else ForumPostLikeAction(context, p, onChange, refresh)
    }
    // Keyed only on post. It does nothing but set the detail target.
    val onOpen = remember(p) { ForumPostDetailAction(p, detailPost) }
    // Behaves the same as the open action. Commenting also opens the post's detail
    // view.
    val onComment = remember(p) { { detailPost.value = p } }
    // Has no keys, so it is created once and reused. Each call raises refresh by exactly
    // one.
    val onRefresh = remember {
        {
            refresh.intValue += 1
            onChange()
        }
    }
    // Read on every pass rather than remembered, so the liked and saved flags follow the
    // current state. Cloud likes come from likedIds; a local post carries its own liked flag.
    val liked = likedIds.value.contains(p.id) || p.liked
    val onBookmark = remember(context, p) {
        {
            ForumStore.toggleBookmark(context, p.id)
            refresh.intValue += 1
            onChange()
        }
    }
    // Writes the opposite of the featured value on the captured post. A new post
    // instance rebuilds this action, so the flip uses fresh data.
    val onFeature: () -> Unit = remember(context, p, cloud) {
        {
            if (cloud) {
                coroutineScope.launch {
                    Backend.current(context).setFeatured(context, p.id, !p.featured)
                    refresh.intValue = refresh.intValue + 1
                }
            } else {
                ForumStore.setFeatured(context, p.id, !p.featured)
                refresh.intValue = refresh.intValue + 1
            }
        }
    }
    PostCard(
        p,
        onLike,
        onOpen,
        onComment,
        onRefresh,
        liked = liked,
        followed = p.author in followed,
        bookmarked = isBookmarked,
        bookmarkClick = onBookmark,
        admin = admin,
        onFeature = onFeature,
    )
}
