/*
 * Runs AuthApi end to end against the backend StandIns starts before each test: code request,
 * register, profile read and update, revisioned sync storage, logout, login and account deletion,
 * plus the 401 refresh and retry path. Failures are checked through the ApiException code inside
 * each Result.
 */
package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { StandIns.start(ctx) }
    @After fun tearDown() = StandIns.stop()

    /**
     * The backend returns the code in devCode, which lets tests finish login; !! fails the test if
     * it is missing.
     */
    private suspend fun code(phone: String) = AuthApi.sendCode(ctx, phone).getOrThrow().devCode!!
    private suspend fun register(phone: String) = AuthApi.register(ctx, phone, code(phone), "小鸟", "0.1.0").getOrThrow()
    /**
     * Fails with a cast error if the Result succeeded or holds some other exception type.
     */
    private fun errorCode(r: Result<*>) = (r.exceptionOrNull() as ApiException).code

    @Test
    fun codeRegisterMeUpdateSyncLogoutLoginDelete() = runBlocking {
        val phone = "13800000001"
        val user = register(phone).user
        assertEquals("小鸟", AuthApi.me(ctx).getOrThrow().nickname)
        assertEquals("鸟蛋", AuthApi.updateMe(ctx, "鸟蛋", null).getOrThrow().nickname)

        assertNull(AuthApi.syncGet(ctx, "fav").getOrThrow()) // not_found reads as "nothing stored"
        val r1 = AuthApi.syncPut(ctx, "fav", "[1]", null).getOrThrow()
        // Each put passes the revision it last saw; if r1 is revision n, r2 must be n + 1.
        val r2 = AuthApi.syncPut(ctx, "fav", "[1,2]", r1.revision).getOrThrow()
        assertEquals(r1.revision + 1, r2.revision)
        // Reusing the stale r1 revision after r2 is rejected as conflict, and the stored payload
        // stays [1,2].
        assertEquals("conflict", errorCode(AuthApi.syncPut(ctx, "fav", "[0]", r1.revision)))
        assertEquals("[1,2]", AuthApi.syncGet(ctx, "fav").getOrThrow()!!.payload)

        AuthApi.logout(ctx).getOrThrow()
        assertNull(SessionStore.load(ctx))
        assertEquals("__unauthorized__", errorCode(AuthApi.me(ctx)))
        // Login after logout returns the same user id, and the session saved locally keeps the
        // nickname changed earlier.
        assertEquals(user.id, AuthApi.login(ctx, phone, code(phone), "0.1.0").getOrThrow().user.id)
        assertEquals("鸟蛋", SessionStore.load(ctx)!!.nickname)
        AuthApi.deleteAccount(ctx).getOrThrow()
        assertNull(StandIns.backend.user(phone))
        // Once deleted, the backend no longer knows the user, so login with a fresh code fails
        // with user_not_found.
        assertEquals("user_not_found", errorCode(AuthApi.login(ctx, phone, code(phone), "0.1.0")))
    }

    @Test
    fun a401RefreshesOnceAndRetriesOnce() = runBlocking {
        register("13800000002")
        // With expired access tokens, me must refresh and retry; refreshCount moving from 0 to 1
        // shows exactly one refresh.
        StandIns.backend.expireAccessTokens()
        assertEquals("小鸟", AuthApi.me(ctx).getOrThrow().nickname)
        assertEquals(1, StandIns.backend.refreshCount)

        // tokens that are dead on arrival: one refresh, one retry, then the 401 is returned
        StandIns.backend.accessTokenTtlSeconds = 0
        StandIns.backend.expireAccessTokens()
        // With a zero lifetime even the new token is expired, so after one more refresh (count 2)
        // and one retry the 401 comes back as __unauthorized__ instead of looping.
        assertEquals("__unauthorized__", errorCode(AuthApi.me(ctx)))
        assertEquals(2, StandIns.backend.refreshCount)

        // a refresh the server refuses clears the local session
        StandIns.backend.expireAccessTokens()
        // Keeps the access token but swaps in a refresh token the backend does not know, so the
        // refresh is refused.
        SessionStore.updateTokens(ctx, SessionStore.load(ctx)!!.accessToken, "unknown")
        assertEquals("__unauthorized__", errorCode(AuthApi.me(ctx)))
        // A refused refresh also clears the stored session.
        assertNull(SessionStore.load(ctx))
    }
}
