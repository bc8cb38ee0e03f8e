/*
 * Checks CloudProfile.ensure against the profiles table in StandIns: a wished nickname already
 * held by another uid gets a suffix, and once the caller has a row, later calls return the stored
 * name whatever is wished.
 */
package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CloudProfileTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { StandIns.start(ctx) }
    @After fun tearDown() = StandIns.stop()

    @Test
    fun ensureSuffixesATakenNameAndThenKeepsTheStoredOne() = runBlocking {
        val other = StandIns.supabase.addUser("other@example.com", "secret1")
        StandIns.supabase.insert("profiles", mapOf("uid" to other, "nickname" to "阿鸢"))
        SupabaseAuth.signUpWithEmail(ctx, "me@example.com", "secret1").getOrThrow()
        val uid = SupabaseAuth.uid(ctx)

        val name = CloudProfile.ensure(ctx, "阿鸢")
        // The suffix is the first three characters of the caller's uid, e.g. a uid starting abc
        // gives 阿鸢abc.
        assertEquals("阿鸢" + uid.take(3), name)
        // Cell values print as JSON text, so toString keeps quotes that trim('"') strips before
        // comparing.
        assertEquals(name, StandIns.supabase.rows("profiles").single { it["uid"].toString().trim('"') == uid }["nickname"].toString().trim('"'))
        // a row already there wins over the wish
        assertEquals(name, CloudProfile.ensure(ctx, "别的名字"))
    }
}
