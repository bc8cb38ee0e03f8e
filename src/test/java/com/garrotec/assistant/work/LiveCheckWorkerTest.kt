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
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.LiveSettings
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LiveCheckWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)!!
    private val up get() = ConfigLoader.load(ctx).up

    @Before fun setUp() {
        StandIns.start(ctx)
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun tearDown() = StandIns.stop()

    private fun check() = assertEquals(ListenableWorker.Result.success(),
        runBlocking { TestListenableWorkerBuilder<LiveCheckWorker>(ctx).build().doWork() })
    private fun text(id: Int, key: String) = shadowOf(nm).getNotification(id)?.extras?.getCharSequence(key)?.toString()

    @Test
    fun stillLiveAlertsOnceAndStrongNotifyKeepsTheStatus() {
        StandIns.bili.setRoom(up.uid, 5050, live = true, title = "晚上好")
        check()
        // Cleared so that the count after the next check shows only new alerts.
        nm.cancelAll()
        check() // still live: no second alert
        assertEquals(0, shadowOf(nm).size())

        // With strong notify on, id 1002 must show 直播中 followed by the room title, and id 1001
        // must give null.
        LiveSettings.setStrongNotify(ctx, true)
        check()
        assertEquals(null, text(1001, Notification.EXTRA_TITLE))
        assertEquals("直播中 · 晚上好", text(1002, Notification.EXTRA_TEXT))
    }
}
