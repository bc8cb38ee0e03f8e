/*
 * Drives SupabaseAuth against the StandIns Supabase server through one session's life: sign-in, a
 * fresh session kept, an expired one refreshed, a refused refresh token, and a wrong password
 * after sign-out. The test edits the same "supabase_auth" preferences that SupabaseAuth reads, so
 * it can force expiry and token state without waiting.
 */
package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SupabaseAuthTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the preferences anew. Edits use commit(), so the next
     * SupabaseAuth call sees them at once.
     */
    private val prefs get() = ctx.getSharedPreferences("supabase_auth", Context.MODE_PRIVATE)

    @Before fun setUp() { StandIns.start(ctx) }
    @After fun tearDown() = StandIns.stop()

    @Test
    fun freshSessionIsKeptExpiredOneIsRefreshedRevokedOneFails() = runBlocking {
        StandIns.supabase.addUser("bird@example.com", "secret1")
        SupabaseAuth.signInWithEmail(ctx, "bird@example.com", "secret1").getOrThrow()
        val first = SupabaseAuth.accessToken(ctx)
        // The session is still fresh, so ensureSession must succeed without replacing the access
        // token.
        assertTrue(SupabaseAuth.ensureSession(ctx))
        assertEquals(first, SupabaseAuth.accessToken(ctx))

        // the hour has passed: the refresh token buys a new access token
        prefs.edit().putLong("expires_at", 0).commit()
        assertTrue(SupabaseAuth.ensureSession(ctx))
        assertNotEquals(first, SupabaseAuth.accessToken(ctx))
        assertTrue(prefs.getLong("expires_at", 0) > System.currentTimeMillis())

        // The session is expired and holds a refresh token the server will not accept, so it
        // cannot be renewed and ensureSession reports false.
        prefs.edit().putLong("expires_at", 0).putString("refresh_token", "revoked").commit()
        assertFalse(SupabaseAuth.ensureSession(ctx))
        // a wrong password is refused and leaves no account
        SupabaseAuth.signOut(ctx)
        assertTrue(SupabaseAuth.signInWithEmail(ctx, "bird@example.com", "wrong!").isFailure)
        assertFalse(SupabaseAuth.isLoggedIn(ctx))
    }
}
