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
}
