package com.garrotec.assistant.ui.forum

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.ForumStore
import kotlinx.coroutines.CoroutineScope

class ForumPostItem(
    private val items: List<ForumPost>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val bookmarks: Set<String>,
    private val admin: Boolean,
    private val refresh: MutableIntState,
    private val detailTarget: MutableState<ForumPost?>,
    private val likedIds: MutableState<Set<String>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope bits unset, ask the composer. 4 means the scope changed and
        // 2 means it did not.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // Same for the index: 32 means changed and 16 means unchanged. For example, unchanged
        // scope and index give 2 or 16 = 18.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip only when neither the scope nor the index changed.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val post = items.get(index)
            composer.startReplaceGroup(-1485566442)
            composer.startReplaceGroup(-879203732)
            // Rebuilt when the coroutine scope, context or post instance changes, so a like always
            // targets the current post.
            val likeChanged = composer.changedInstance(coroutineScope) or composer.changedInstance(context) or composer.changedInstance(post)
            var likeAction = composer.rememberedValue()
            if (likeChanged || likeAction === Composer.Empty) {
                likeAction = LikePostAction(coroutineScope, context, post, refresh)
                composer.updateRememberedValue(likeAction)
            }
            val onLike = likeAction as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-879192790)
            val openChanged = composer.changedInstance(post)
            var openAction = composer.rememberedValue()
            if (openChanged || openAction === Composer.Empty) {
                // Keyed only on post. It does nothing but set the detail target.
                openAction = { detailTarget.value = post }
                composer.updateRememberedValue(openAction)
            }
            val onOpen = openAction as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-879190934)
            val commentChanged = composer.changedInstance(post)
            var commentAction = composer.rememberedValue()
            if (commentChanged || commentAction === Composer.Empty) {
                // Behaves the same as the open action. Commenting also opens the post's detail
                // view.
                commentAction = { detailTarget.value = post }
                composer.updateRememberedValue(commentAction)
            }
            val onComment = commentAction as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-879188800)
            // Has no keys, so it is created once and reused. Each call raises refresh by exactly
            // one.
            var refreshAction = composer.rememberedValue()
            if (refreshAction === Composer.Empty) {
                refreshAction = { refresh.intValue = refresh.intValue + 1 }
                composer.updateRememberedValue(refreshAction)
            }
            val onRefresh = refreshAction as () -> Unit
            composer.endReplaceGroup()
            // Read on every pass rather than remembered, so the liked and saved flags follow the
            // current state.
            val liked = likedIds.value.contains(post.id)
            val saved = bookmarks.contains(post.id)
            composer.startReplaceGroup(-879183428)
            val bookmarkChanged = composer.changedInstance(context) or composer.changedInstance(post)
            var bookmarkAction = composer.rememberedValue()
            if (bookmarkChanged || bookmarkAction === Composer.Empty) {
                bookmarkAction = {
                    ForumStore.toggleBookmark(context, post.id)
                    refresh.intValue = refresh.intValue + 1
                }
                composer.updateRememberedValue(bookmarkAction)
            }
            val onBookmark = bookmarkAction as () -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(-879176343)
            val featureChanged = composer.changedInstance(context) or composer.changedInstance(post)
            var featureAction = composer.rememberedValue()
            if (featureChanged || featureAction === Composer.Empty) {
                // Writes the opposite of the featured value on the captured post. A new post
                // instance rebuilds this action, so the flip uses fresh data.
                featureAction = {
                    ForumStore.setFeatured(context, post.id, !post.featured)
                    refresh.intValue = refresh.intValue + 1
                }
                composer.updateRememberedValue(featureAction)
            }
            val onFeature = featureAction as () -> Unit
            composer.endReplaceGroup()
            PostCard(post, onLike, onOpen, onComment, onRefresh, liked, saved, onBookmark, admin, onFeature, composer, 24576, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Reached only when the scope and index are unchanged and the composer allows
            // skipping. The previous output is reused.
            composer.skipToGroupEnd()
        }
    }
}
