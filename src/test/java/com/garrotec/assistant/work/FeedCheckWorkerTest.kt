package com.garrotec.assistant.work

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.garrotec.assistant.data.BiliFeedApi
import com.garrotec.assistant.data.FeedSettings
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FeedCheckWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)!!

    @Before fun setUp() {
        StandIns.start(ctx)
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // the feed is cached for 10 minutes: let this test's stand-in answer
        BiliFeedApi::class.java.getDeclaredField("dynAt").apply { isAccessible = true }.setLong(null, 0L)
        // Carries a bvid, so the feed lists it as a video archive, and 900 becomes the latest id.
        StandIns.bili.addDynamic(282994, "900", "新视频", bvid = "BV1new")
    }
    @After fun tearDown() = StandIns.stop()

    private fun check() = assertEquals(ListenableWorker.Result.success(),
        runBlocking { TestListenableWorkerBuilder<FeedCheckWorker>(ctx).build().doWork() })

    @Test
    fun firstRunRecordsSilentlyNewIdNotifiesSameIdOnlyTouchesTheTime() {
        check()
        assertEquals("900", FeedSettings.lastId(ctx))
        assertEquals(0, shadowOf(nm).size())

        // Stores 800 as the previously seen id, so the next run treats 900 as new.
        FeedSettings.saveLatest(ctx, "800", "旧动态", "https://t.bilibili.com/800")
        check()
        assertEquals("900", FeedSettings.lastId(ctx))
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("泠鸢yousa 发布了新视频", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        nm.cancelAll()
        // A short pause so the third run's lastCheckAt can be strictly greater than the stored
        // value.
        Thread.sleep(5)
        val before = FeedSettings.lastCheckAt(ctx)
        check()
        assertEquals(0, shadowOf(nm).size())
        assertTrue(FeedSettings.lastCheckAt(ctx) > before)
    }
}
