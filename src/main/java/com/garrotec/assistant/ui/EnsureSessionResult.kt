/*
 * Turns any exception from session setup into a failed Result.
 */
package com.garrotec.assistant.ui

import android.content.Context

suspend fun ensureSessionResult(context: Context): Result<Boolean> =
    runCatching { com.garrotec.assistant.data.SupabaseAuth.ensureSession(context) }
