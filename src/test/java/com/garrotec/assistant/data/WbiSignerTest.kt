/*
 * Runs BiliContentApi and BiliFeedApi against the StandIns bili server. setUp resets WbiSigner's
 * keyAt so each test starts without keys from an earlier server. The second test seeds two uids
 * and reads the card, video and dynamic endpoints for both, checking that no result for one uid
 * comes back for the other.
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
class WbiSignerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * keyAt is written with a null receiver, so it is a static field, and it is opened by
     * reflection first. StandIns starts before the reset.
     */
    @Before fun setUp() {
        StandIns.start(ctx)
        // the stand-in draws new keys on every start: drop keys cached from an earlier one
        WbiSigner::class.java.getDeclaredField("keyAt").apply { isAccessible = true }.setLong(null, 0L)
    }
    @After fun tearDown() = StandIns.stop()

    @Test
    fun signedArcSearchIsAccepted() = runBlocking {
        StandIns.bili.addVideo(282994, "BV1bird", "新歌", 1_700_000_000)
        val videos = BiliContentApi.fetchVideos(282994, forceRefresh = true).getOrThrow()
        assertEquals(listOf("BV1bird"), videos.map { it.bvid })
    }

    @Test
    fun cardVideosAndDynamicsOfOneUidAreNotServedForAnother() = runBlocking {
        listOf(1L to "甲", 2L to "乙").forEach { (uid, name) ->
            StandIns.bili.setUser(uid, name)
            StandIns.bili.addVideo(uid, "BV$uid", name, 1_700_000_000)
            StandIns.bili.addDynamic(uid, "90$uid", name)
        }
        assertEquals("甲", BiliContentApi.fetchUserCard(1, forceRefresh = true).getOrThrow().name)
        // uid 2 is read without forceRefresh right after uid 1 was fetched, so a result kept for
        // uid 1 would surface here unless results are kept per uid. The expected ids follow
        // "BV$uid" and "90$uid": uid 2 gives BV2 and 902.
        assertEquals("乙", BiliContentApi.fetchUserCard(2).getOrThrow().name)
        assertEquals(listOf("BV1"), BiliContentApi.fetchVideos(1, forceRefresh = true).getOrThrow().map { it.bvid })
        assertEquals(listOf("BV2"), BiliContentApi.fetchVideos(2).getOrThrow().map { it.bvid })
        assertEquals(listOf("901"), BiliFeedApi.dynamics(1).getOrThrow().map { it.id })
        assertEquals(listOf("902"), BiliFeedApi.dynamics(2).getOrThrow().map { it.id })
    }
}
