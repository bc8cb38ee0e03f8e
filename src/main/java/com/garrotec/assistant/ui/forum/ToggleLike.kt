/*
 * Asks SupabaseApi to toggle the like on post p. A null result leaves refresh unchanged, and any
 * other result bumps it by one so the list reloads.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.garrotec.assistant.data.ForumPost
import com.garrotec.assistant.data.SupabaseApi

internal suspend fun toggleLike(ctx: Context, p: ForumPost, refresh: MutableIntState) {
    val ok = SupabaseApi.toggleLike(ctx, p.id)
    if (ok != null) refresh.intValue += 1
}
