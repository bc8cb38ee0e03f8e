/*
 * Exercises the live-monitor tool through MainActivity, using a test WorkManager, a granted
 * notification permission and StandIns serving a room that starts offline. Most tests open the
 * tool from the 观鸟 tab through the config entry whose action is live. They then change the room in
 * StandIns.bili and check the shown status, the custom UID dialog, or the unique periodic work
 * live-check that posts the went-live notification. The last test calls LiveSettings directly to
 * pin down how effectiveUid chooses between the custom UID and the default one.
 */
package com.garrotec.assistant.ui.live

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.LiveSettings
import com.garrotec.assistant.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LiveMonitorTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Loaded lazily so the config is read only on first use; up and room are getters over it.
     */
    private val config by lazy { ConfigLoader.load(ctx) }
    private val up get() = config.up
    /**
     * A configured room id of 0 or less falls back to 5050, so roomId 0 gives 5050L and setRoom
     * always receives a positive id.
     */
    private val room get() = up.roomId.takeIf { it > 0 } ?: 5050L
    private val wm get() = WorkManager.getInstance(ctx)
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        // Must run before anything touches WorkManager, so that getInstance returns the test
        // instance whose driver can fire work on demand.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandIns.start(ctx)
        StandIns.bili.setRoom(up.uid, room, live = false)
    }
    @After fun tearDown() = StandIns.stop()

    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the first match because a label may appear more than once, and scrolls it into view
     * before clicking.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    private fun openLive() {
        rule.onNodeWithText("观鸟").performClick()
        tap(config.toolEntries.first { it.action == "live" }.title)
        waitText("B站直播监听")
    }
    /**
     * get() blocks on the future, and single() fails unless exactly one work entry exists under
     * the unique name live-check.
     */
    private fun liveCheck() = wm.getWorkInfosForUniqueWork("live-check").get().single()

    @Test
    fun statusFromTheStandInRefreshesAndOpensTheRoom() {
        openLive()
        waitText("未开播")
        StandIns.bili.setRoom(up.uid, room, live = true, title = "周末歌回", online = 4321)
        tap("刷新")
        waitText("直播中")
        rule.onNodeWithText("周末歌回").assertExists()
        rule.onNodeWithText("人气 4321").assertExists()
        tap("去围观")
        // The room id must appear in the data URI of the next started activity; dataString is
        // null-asserted, so an intent without data fails here.
        assertTrue(shadowOf(rule.activity).nextStartedActivity.dataString!!.contains("$room"))
    }

    @Test
    fun customUidWatchesAnotherRoom() {
        // Seeded before the page opens so that the custom UID 9527 already resolves to room 777
        // once it is entered.
        StandIns.bili.setRoom(9527, 777, live = true, title = "别人的直播")
        openLive()
        waitText("未开播")
        tap("自定义 UID")
        rule.onNode(hasSetTextAction()).performTextInput("9527")
        rule.onNodeWithText("确定").performClick()
        waitText("别人的直播")
        rule.onNodeWithText("监控 UID：9527").assertExists()
        assertEquals(9527L, LiveSettings.customUid(ctx))
    }

    @Test
    fun remindersScheduleTheLiveCheckThatPostsTheAlertAndTurnOff() {
        openLive()
        tap("开播提醒")
        val work = liveCheck()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        StandIns.bili.setRoom(up.uid, room, live = true, title = "晚上好")
        // Marks the constraints and the period delay as met so the enqueued periodic worker runs
        // now instead of after its interval.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        // The worker runs asynchronously, so the test waits for any posted notification whose
        // title matches.
        rule.waitUntil(10_000) { shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "${up.name} 开播了" } }

        tap("主页开播弹窗")
        assertTrue(LiveSettings.homePopup(ctx))
        tap("开播提醒")
        // A second tap on 开播提醒 cancels the unique work and clears the enabled flag.
        assertEquals(WorkInfo.State.CANCELLED, liveCheck().state)
        assertFalse(LiveSettings.isEnabled(ctx))
    }

    @Test
    fun effectiveUidPrefersAPositiveCustomUid() {
        assertEquals(100L, LiveSettings.effectiveUid(ctx, 100L))
        // lastLive is set first to show that changing the custom UID resets it to false.
        LiveSettings.setLastLive(ctx, true)
        LiveSettings.setCustomUid(ctx, 42L)
        assertEquals(42L, LiveSettings.effectiveUid(ctx, 100L))
        assertFalse(LiveSettings.lastLive(ctx))
        // A negative custom UID is not positive, so -5 is ignored and the default 100 comes back.
        LiveSettings.setCustomUid(ctx, -5L)
        assertEquals(100L, LiveSettings.effectiveUid(ctx, 100L))
    }
}
