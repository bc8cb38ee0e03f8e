/*
 * Checks the live-playlist page under the 问影 tab against the bundled playlist asset. The tall
 * screen lets the whole list fit unless a test asks for a short one. open() navigates to the page
 * before each test and then clears recorded activity starts, so started() returns only intents
 * fired by the test itself. Tests read node tops from boundsInRoot to check ordering and scroll
 * results and drive the date picker by its accessibility labels. One test renders LivePlaylistPage
 * directly over a context whose assets come from a temporary zip.
 */
package com.garrotec.assistant.ui.music

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 问影 · 直播歌单，在 assets/config/live_playlist.json（radioId > 0，6 首，4 个日期）上。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class LivePlaylistTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun open() {
        rule.onNodeWithText("问影").performClick()
        // Requiring a click action picks the entry itself rather than any other node with the same
        // text.
        rule.onNode(hasText("直播歌单") and hasClickAction()).performClick()
        rule.waitForIdle()
        // Drops activity starts made while navigating, so each test sees only its own.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Top edge in root pixels; a smaller value means the node is drawn higher, which is what the
     * ordering asserts compare.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    /** the header item starts the list (its text sits below the 14 dp top padding) */
    private fun assertAtListTop(header: String) {
        // Measured from the top of the list, found as the only node with a scroll-to-index action;
        // the 0 to 20 px window allows for the header's top padding but fails when the header
        // lands lower.
        val gap = top(header) - rule.onNode(hasScrollToIndexAction()).fetchSemanticsNode().boundsInRoot.top
        assertTrue("$header is $gap px below the list top", gap in 0f..20f)
    }

    @Test
    fun searchesTheTitles() {
        rule.onNodeWithText("共 6 首").assertExists()
        // Replaces the whole field text, so the query is exactly 纸飞 and only one title matches.
        rule.onNode(hasSetTextAction()).performTextReplacement("纸飞")
        rule.onNodeWithText("匹配 1 首").assertExists()
        rule.onNodeWithText("纸飞机").assertExists()
        assertEquals(0, rule.onAllNodesWithText("茜色黄昏").fetchSemanticsNodes().size)
    }

    @Test
    fun sortFlipsDatesAndNumbers() {
        // The default order is newest first: the 2024-02 group sits above 2023-03-21.
        assertTrue(top("2024-02（1）") < top("2023-03-21（2）"))
        assertTrue(top("纸飞机") < top("茜色黄昏"))   // n 2 before n 1
        // The first click opens the choice under the current label and the second selects
        // ascending order; afterwards the label reads 时间正序.
        rule.onNodeWithText("时间倒序").performClick()
        rule.onNodeWithText("时间正序").performClick()
        assertTrue(top("2023-03-21（2）") < top("2024-02（1）"))
        assertTrue(top("茜色黄昏") < top("纸飞机"))
        rule.onNodeWithText("时间正序").assertExists()
    }

    /** a short screen, so the list scrolls: the jump puts the date header at the top of the list */
    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun calendarJumpsToADateWithTracks() {
        rule.onNodeWithText("日历").performClick()
        // Two steps back from the picker's opening month are expected to reach December 2023.
        repeat(2) { rule.onNodeWithContentDescription("Change to previous month").performClick() }
        // Days without tracks are disabled: the 23rd cannot be picked, while the 24th holds one
        // track.
        rule.onNode(hasText("December 23, 2023", substring = true)).assertIsNotEnabled()
        rule.onNode(hasText("December 24, 2023", substring = true)).assertIsEnabled().performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertAtListTop("2023-12-24（1）")
    }

    /** without a radio header (radioId 0) the toolbar is the only item before the first date */
    @Test
    @Config(qualifiers = "w400dp-h600dp")
    fun calendarJumpWithoutRadioHeaderLandsOnTheDate() {
        // Builds 12 items over three days (2023-01-01 to 2023-01-03, n from 1 to 4, id d*10+n, so
        // day 2 with n 3 gets id 23), so every date header reads （4）.
        val items = (1..3).flatMap { d -> (1..4).map { n -> """{"t":"曲$d-$n","n":$n,"id":${d * 10 + n},"dateText":"2023-01-0$d"}""" } }
        // radioId 0 leaves out the radio header, so the toolbar is the only item above the first
        // date.
        val assets = assetsWith("config/live_playlist.json", """{"radioId":0,"items":[${items.joinToString(",")}]}""")
        // Only getAssets is overridden; every other call delegates to the activity.
        val ctx = object : ContextWrapper(rule.activity) { override fun getAssets() = assets }
        // Replaces the activity content with the page alone and provides the wrapped context, so
        // the page loads the JSON built above.
        rule.runOnUiThread { rule.activity.setContent { CompositionLocalProvider(LocalContext provides ctx) { LivePlaylistPage() } } }
        rule.onNodeWithText("日历").performClick()
        rule.onNode(hasText("January 2, 2023", substring = true)).performClick()
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertAtListTop("2023-01-02（4）")
    }

    /** an AssetManager holding one file (the zip is read as an apk without resources) */
    private fun assetsWith(path: String, text: String): AssetManager {
        // A temporary file with an .apk suffix, deleted when the JVM exits.
        val zip = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
        // The entry is placed under assets/ so that the asset manager exposes it at path.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("assets/$path")); it.write(text.toByteArray()) }
        // Reflection creates an empty AssetManager and adds the zip as its only asset path, so it
        // holds just this one file.
        return AssetManager::class.java.getDeclaredConstructor().newInstance().also {
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(it, zip.path)
        }
    }

    @Test
    fun trackOpensNeteaseOrBiliReplay() {
        rule.onNodeWithText("向上生长").performClick()
        rule.onNodeWithText("网易云播放").performClick()
        // Opening the track and then a platform button fires a view intent, and the first one must
        // carry this program URI.
        assertEquals(Uri.parse("orpheus://program/2499715005"), started()?.data)
        rule.onNodeWithText("向上生长").performClick()
        rule.onNodeWithText("B站播放 P3").performClick()
        val bili = started()
        assertEquals(Uri.parse("https://www.bilibili.com/video/BV1qC4y1d7Ef?p=3"), bili?.data)
        // The replay intent is addressed to a specific package, so the test checks both its data
        // and its package.
        assertEquals("tv.danmaku.bili", bili?.`package`)
    }

    @Test
    fun radioButtonOpensTheFullPlaylist() {
        rule.onNodeWithText("网易云音乐 · 完整歌单（6 首）").performClick()
        assertEquals(Uri.parse("orpheus://djradio/795104423"), started()?.data)
    }
}
