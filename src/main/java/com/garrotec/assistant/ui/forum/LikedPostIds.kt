package com.garrotec.assistant.ui.forum

import android.content.Context
import com.garrotec.assistant.data.SupabaseApi

/**
 * Suspending pass-through to SupabaseApi.likedPostIds for the given context.
 */
internal suspend fun likedPostIds(ctx: Context): Set<String> = SupabaseApi.likedPostIds(ctx)
