package com.garrotec.assistant.ui.forum

import android.content.Context
import com.garrotec.assistant.data.SupabaseApi

/**
 * Suspending pass-through to SupabaseApi.searchUsers with the context and the query q.
 */
internal suspend fun searchUsers(ctx: Context, q: String) = SupabaseApi.searchUsers(ctx, q)
