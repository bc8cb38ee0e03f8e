/*
 * Checks the song search page, the default view of the 问影 tab, against six songs from the bundled
 * songs asset. The screen is tall so that every row is composed. shown() reports which of the six
 * titles are on screen, in listed order, and the filter tests compare it after each chip tap,
 * relying on the page keeping filter state between taps. Other tests compare node tops to check
 * sort order, read the detail view, and inspect the intents Robolectric records when a platform
 * link opens, including the fallback when only a browser resolves the web link.
 */
package com.garrotec.assistant.ui.music

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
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

/** 问影 · 歌曲检索，在 assets/config/songs.json 的 6 首歌上。 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class MusicSearchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The order in which the six titles are expected by default; shown() and the equality checks
     * depend on it.
     */
    private val all = listOf("茜色黄昏", "纸飞机", "一起唱吧", "メルト", "小小星球", "向上生长")

    @Before fun open() {
        rule.onNodeWithText("问影").performClick()
        rule.waitForIdle()
        shadowOf(app).clearNextStartedActivities()
    }

    /** a chip or button whose whole text is [label] (song rows also carry 词/曲/唱 tags) */
    private fun chip(label: String) = rule.onNode(hasClickAction() and SemanticsMatcher("text == $label") {
        it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf(label)
    })
    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    /**
     * Keeps the order of all, so the result can be compared with an expected list directly; a
     * title counts as shown if any node carries it.
     */
    private fun shown() = all.filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun searchesByTitleOrNoteAndClears() {
        search("黄昏")
        assertEquals(listOf("茜色黄昏"), shown())
        rule.onNodeWithText("1 / 6 首").assertExists()
        // Leading and trailing spaces are trimmed, and the match comes from the note rather than
        // the title.
        search(" 合唱 ")   // note, trimmed
        assertEquals(listOf("一起唱吧"), shown())
        search("晚安")
        rule.onNodeWithText("没有找到“晚安”相关的歌曲").assertExists()
        rule.onNodeWithContentDescription("清空").performClick()
        assertEquals(all, shown())
        rule.onNodeWithText("共 6 首").assertExists()
    }

    @Test
    fun filtersByRoleCollabAndAlbumThenClears() {
        chip("翻").performClick()
        assertEquals(listOf("メルト", "小小星球"), shown())
        // Filters combine: role 翻 plus this collaborator leaves one song.
        chip("三无Marblue").performClick()
        assertEquals(listOf("小小星球"), shown())
        chip("翻").performClick()   // tapping again drops the role filter
        chip("hanser").performClick()   // one collaborator at a time
        assertEquals(listOf("一起唱吧"), shown())
        // Adding the album filter to the collaborator filter leaves no match, so the empty-state
        // text shows.
        chip("茜色诗集").performClick()
        rule.onNodeWithText("暂无歌曲").assertExists()
        // The sort is flipped before clearing so the test can check afterwards that the order was
        // kept.
        chip("新 → 旧").performClick()
        chip("清空筛选").performClick()
        assertEquals(all, shown())
        chip("旧 → 新").assertExists()   // clearing keeps the sort
    }

    @Test
    fun roleChipsAreSingleChoiceAndMatchTheirFlag() {
        chip("原").performClick()
        // Each role chip replaces the previous one, and the list narrows from four songs under 原
        // to three under 词 to one under 曲.
        assertEquals(listOf("茜色黄昏", "纸飞机", "一起唱吧", "向上生长"), shown())
        chip("词").performClick()
        assertEquals(listOf("茜色黄昏", "纸飞机", "向上生长"), shown())
        chip("曲").performClick()
        assertEquals(listOf("纸飞机"), shown())
        chip("折纸信笺").performClick()
        assertEquals(listOf("纸飞机"), shown())
    }

    @Test
    fun flipsTheYearOrder() {
        // By default, year headers are listed newest first.
        assertTrue(top("2022 · 1 首") < top("2015 · 1 首"))
        chip("新 → 旧").performClick()
        assertTrue(top("2015 · 1 首") < top("2022 · 1 首"))
        assertTrue(top("メルト") < top("向上生长"))
    }

    @Test
    fun detailShowsCreditsInOrderAndOpensAPlatform() {
        rule.onNodeWithText("茜色黄昏").performClick()
        rule.onNodeWithText("一专《茜色诗集》").assertExists()
        // The top edges of the credit labels must already be ascending, meaning the rows are drawn
        // in this order.
        val rows = listOf("作词", "作曲", "编曲", "演唱", "混音").map { top(it) }
        assertEquals(rows.sorted(), rows)
        rule.onNodeWithText("一专主打曲，写给夏末黄昏的一封信。").assertExists()
        rule.onNodeWithText("去听歌").performClick()
        rule.onNodeWithText("选平台").assertExists()
        // Platforms without a link for the song are left out of the chooser.
        rule.onNodeWithText("酷狗音乐").assertDoesNotExist()   // no kugou link
        rule.onNodeWithText("QQ音乐").assertExists()
        rule.onNodeWithText("网易云音乐").performClick()
        assertEquals(Uri.parse("orpheus://song/421423806"), started()?.data)
        // Choosing a platform closes the chooser.
        rule.onNodeWithText("选平台").assertDoesNotExist()
    }

    @Test
    fun originalMvOpensAndAMissingAppFallsBackToTheWebLink() {
        rule.onNodeWithText("メルト").performClick()
        rule.onNodeWithText("暂无制作名单——这首歌的来源（5sing）没有提供 STAFF 信息。").assertExists()
        rule.onNodeWithText("ryo (supercell)：メルト").performClick()
        assertEquals(Uri.parse("https://www.nicovideo.jp/watch/sm1715919"), started()?.data)

        // only a browser is installed: bilibili:// finds no app, the song's own link opens
        val web = "https://www.bilibili.com/video/BV1Ps411Z7oT"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        // With checkActivities on, startActivity throws for an intent that nothing resolves, which
        // makes the page fall back to the web link.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("去听歌").performClick()
        // The 网易云音乐 option is absent for this song.
        rule.onNodeWithText("网易云音乐").assertDoesNotExist()
        rule.onNodeWithText("B站").performClick()
        assertEquals(Uri.parse(web), started()?.data)
    }
}
