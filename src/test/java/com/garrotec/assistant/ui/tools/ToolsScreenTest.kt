package com.garrotec.assistant.ui.tools

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.BiliFeedApi
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.FeedSettings
import com.garrotec.assistant.stubs.StandIns
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ToolsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Loaded on first use, once per test, since JUnit makes a new instance for each test method.
     */
    private val config by lazy { ConfigLoader.load(ctx) }

    @Before fun setUp() {
        // Lets WorkManager.getInstance return a test instance, which the feed test queries for the
        // feed-check work.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    @After fun tearDown() = StandIns.stop()

    /**
     * Polls for up to 10 seconds until some node shows the text, or contains it when substring is
     * true; waitUntil throws on timeout, which fails the test.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Throws NoSuchElementException if no configured entry has this action, so a tool missing from
     * the config fails here.
     */
    private fun entry(action: String) = config.toolEntries.first { it.action == action }
    /**
     * onFirst picks one of several nodes with the same title, and performScrollTo brings a card
     * below the fold into view before the click.
     */
    private fun tapCard(action: String) = rule.onAllNodesWithText(entry(action).title).onFirst().performScrollTo().performClick()
    private fun openTool(action: String) { rule.onNodeWithText("观鸟").performClick(); tapCard(action) }
    private fun back() = rule.onNodeWithContentDescription("返回").performScrollTo().performClick()
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    /**
     * Pops the oldest Intent started from the activity and not yet read, or gives null if none is
     * waiting.
     */
    private fun started(): Intent? = shadowOf(rule.activity).nextStartedActivity

    @Test
    fun gridShowsConfiguredSectionsAndEachCardDoesItsAction() {
        rule.onNodeWithText("观鸟").performClick()
        // Each category other than all that has at least one entry must show its label;
        // performScrollTo fails if no node has it.
        config.toolCategories.filter { c -> c.id != "all" && config.toolEntries.any { it.category == c.id } }
            .forEach { rule.onAllNodesWithText(it.label).onFirst().performScrollTo() }

        tapCard("notice")
        // An entry without a message is expected to show the fallback 还没有内容.
        rule.onNodeWithText(entry("notice").message ?: "还没有内容").assertExists()
        rule.onNodeWithText("知道了").performClick()

        tapCard("link")
        assertEquals(entry("link").url, started()?.dataString)
        tapCard("douyin")
        assertEquals("com.ss.android.ugc.aweme", started()?.`package`)

        tapCard("home")
        // Matching only inside a dialog keeps a node outside the chooser that has the same text
        // from making onNode ambiguous.
        rule.onNode(hasText("B站主页") and hasAnyAncestor(isDialog())).performClick()
        assertTrue(started()!!.dataString!!.startsWith("bilibili://"))
        tapCard("home")
        rule.onNodeWithText("抖音主页").performClick()
        assertEquals("com.ss.android.ugc.aweme", started()?.`package`)

        tapCard("tab")
        rule.onNodeWithText("工具中心").assertDoesNotExist()
    }

    @Test
    fun danmakuBoardRunsFullScreenLandscapeAndBackReturns() {
        openTool("danmaku")
        config.danmakuPresets.lastOrNull()?.let { tap(it) }
        // onNode needs exactly one editable node, so the board must have a single text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("应援！")
        listOf("加粗字体", "文字闪烁", "播放界面常亮", "流光背景").forEach { tap(it) }
        tap("开始播放")
        rule.waitForIdle()
        // While playing, the 观鸟 tab bar must be hidden, the typed text shown and sensor landscape
        // requested.
        rule.onNodeWithText("观鸟").assertDoesNotExist()
        rule.onNodeWithText("应援！").assertExists()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)

        // Back goes through the dispatcher on the UI thread; it must end playback, restore the
        // board and drop the landscape request.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        rule.onNodeWithText("观鸟").assertExists()
        rule.onNodeWithText("开始播放").assertExists()
        assertTrue(rule.activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
    }

    @Test
    fun countdownGroupsGalleryAndNiaohanPagesShowTheirConfig() {
        openTool("countdown")
        val e = config.events.first()
        // Expected countdown: the days from today to the event's next occurrence, e.g. today
        // 2024-03-10 and date 03-12 gives 2.
        val days = ChronoUnit.DAYS.between(LocalDate.now(), nextOccurrenceOf(e.date))
        rule.onAllNodesWithText(e.title).onFirst().performScrollTo()
        rule.onAllNodesWithText("还有 $days 天").onFirst().assertExists()
        back()

        tapCard("groups")
        // onNodeWithText requires exactly one match, so each group name must appear once.
        config.groups.forEach { rule.onNodeWithText(it.name).performScrollTo() }
        back()

        tapCard("gallery")
        val img = config.gallery.first()
        rule.onNodeWithContentDescription(img.title).performScrollTo().performClick()
        // Tapping the enlarged image closes it, so its content description must be gone.
        rule.onNodeWithContentDescription("大图：${img.title}").performClick()
        rule.onNodeWithContentDescription("大图：${img.title}").assertDoesNotExist()
        back()

        tapCard("niaohan")
        val link = config.niaohan.first()
        tap(link.title)
        assertEquals(link.url, started()?.dataString)
    }

    @Test
    fun feedToolSchedulesChecksRecordsThenNotifiesAndOpensTheLatest() {
        // The check helper below waits for its result text and then for 立即检查 again, so the next
        // step starts only after the check has finished.
        StandIns.start(ctx)
        // the feed is cached for 10 minutes: let each check ask the stand-in
        val check = { result: String ->
            BiliFeedApi::class.java.getDeclaredField("dynAt").apply { isAccessible = true }.setLong(null, 0L)
            tap("立即检查"); waitText(result); waitText("立即检查")
        }
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        StandIns.bili.addDynamic(282994, "7001", "第一条动态", pubTs = 1_700_000_000)
        openTool("feed")

        tap("有新动态时提醒我")
        waitText("已开启，后台每 15 分钟检查一次")
        // Turning reminders on must leave exactly one enqueued work under the unique name
        // feed-check.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("feed-check").get().single().state)

        // The first check records 7001 as the latest id and posts nothing.
        check("已记录当前最新一条，之后有新内容才提醒")
        assertEquals("7001", FeedSettings.lastId(ctx))
        assertEquals(0, shadowOf(nm).size())

        StandIns.bili.addDynamic(282994, "7002", "第二条动态", pubTs = 1_700_000_100)
        check("发现新内容，已发送通知")
        assertEquals(1, shadowOf(nm).size())
        check("没有新内容")

        // Cleared so the count below covers only the test notification.
        nm.cancelAll()
        tap("发送测试通知")
        waitText("已发送测试通知，看看通知栏")
        assertEquals(1, shadowOf(nm).size())

        // Tapping the latest dynamic shows an 打开方式： prompt and starts an ACTION_VIEW Intent.
        tap("第二条动态")
        waitText("打开方式：", substring = true)
        assertEquals(Intent.ACTION_VIEW, started()?.action)
    }

    @Test
    fun nextOccurrenceOfRollsPastDatesToNextYear() {
        val today = LocalDate.of(2024, 3, 10)
        // With today 2024-03-10, the same day stays in 2024 and a day already past moves to 2025;
        // 01-01 seen on 2024-12-31 is the next day; an invalid month or a date not written as
        // MM-dd gives null.
        assertEquals(LocalDate.of(2024, 3, 10), nextOccurrenceOf("03-10", today))
        assertEquals(LocalDate.of(2025, 3, 9), nextOccurrenceOf("03-09", today))
        assertEquals(LocalDate.of(2024, 12, 31), nextOccurrenceOf("12-31", today))
        assertEquals(LocalDate.of(2025, 1, 1), nextOccurrenceOf("01-01", LocalDate.of(2024, 12, 31)))
        assertNull(nextOccurrenceOf("13-01", today))
        assertNull(nextOccurrenceOf("3-1", today))
    }
}
