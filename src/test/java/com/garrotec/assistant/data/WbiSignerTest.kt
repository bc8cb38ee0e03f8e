package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

        // values with spaces, non-ASCII and the stripped characters
        val q = WbiSigner.signedQuery(mapOf("mid" to "282994", "keyword" to "鸟 (live)!~*"))
        val body = BiliHttp.client.newCall(
            Request.Builder().url("https://api.bilibili.com/x/space/wbi/arc/search?$q").build(),
        ).execute().use { it.body!!.string() }
        assertTrue(body, body.contains("\"code\":0"))
    }
}
