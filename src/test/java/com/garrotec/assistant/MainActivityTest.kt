/*
 * Robolectric UI tests that launch MainActivity through ActivityScenario and check the start tabs,
 * tab reload, launch extras and the start-up update dialog. Each test launches its own activity;
 * tearDown closes it and stops StandIns so servers started in one test end with it.
 */
package com.garrotec.assistant

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty compose rule sets no content itself; it finds nodes in whatever activity the
     * scenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        StandIns.stop()
    }

    /**
     * waitForIdle lets the first composition finish before any test queries nodes.
     */
    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)) {
        scenario = ActivityScenario.launch(intent)
        rule.waitForIdle()
    }

    @Test
    fun startsOnForumAndQuickTabOnlyShowsTheLockedHint() {
        launch()
        listOf("许愿", "问影", "快捷", "观鸟", "鸟蛋").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("快捷").performClick()
        rule.onNodeWithText("前面的区域以后再来探索吧").assertIsDisplayed()
    }

    @Test
    fun tappingTheForumTabAgainReloadsTheForum() {
        launch()
        // The post is saved after the forum is already on screen, so it can appear only if tapping
        // the tab reloads the list.
        ForumStore.add(context, "刚发的新帖", "正文", "小鸟蛋")
        rule.onNodeWithText("许愿").performClick()
        // Polls for up to five seconds, since the reload may finish after the click returns.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("刚发的新帖").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun openToolExtraOpensTheLiveToolOnTheHub() {
        launch(Intent(context, MainActivity::class.java).putExtra("open_tool", "live"))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("B站直播监听").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun openLiveRoomExtraOpensTheRoom() {
        launch(Intent(context, MainActivity::class.java).putExtra("open_live_room", 8792912L))
        // Robolectric records started activities instead of running them, so the test reads the
        // outgoing intent and checks its uri.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Uri.parse("bilibili://live/8792912"), started.data)
    }

    @Test
    fun newerVersionOnTheUpdateServerShowsTheUpdateDialogAtStart() {
        // The higher version is published before launch so the start-up check finds it; its notes
        // text is what the dialog must show.
        StandIns.start(context, supabase = false).update.publish("9.9.9", 999, "修复若干问题", ByteArray(64))
        launch()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("修复若干问题").fetchSemanticsNodes().isNotEmpty() }
    }
}
