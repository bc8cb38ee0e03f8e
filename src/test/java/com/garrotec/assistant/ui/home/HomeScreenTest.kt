/*
 * Drives MainActivity through the home tab: the test loads the app config, starts StandIns and
 * seeds StandIns.bili with the configured up's user and a live room, then enables the home popup
 * before navigating. The went-live dialog has to be dismissed first; only then are the fan count,
 * live badge, countdown text and every official link checked. tearDown stops StandIns after each
 * test.
 */
package com.garrotec.assistant.ui.home

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.LiveSettings
import com.garrotec.assistant.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = StandIns.stop()

    /**
     * Polls the semantics tree for up to 10 seconds until some node shows text, matched as a
     * substring when substring is true; a timeout throws and fails the test.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun upCardLiveStatusCountdownLinksAndWentLivePopup() {
        val config = ConfigLoader.load(ctx)
        StandIns.start(ctx)
        StandIns.bili.setUser(config.up.uid, "泠鸢yousa", fans = 1_234_567)
        StandIns.bili.setRoom(config.up.uid, config.up.roomId, live = true, title = "周末歌回")
        // Enabled before navigation so that the went-live dialog can appear once the home page
        // reads the live room.
        LiveSettings.setHomePopup(ctx, true)

        rule.onNodeWithText("鸟蛋").performClick()
        rule.onNodeWithText("主页").performScrollTo().performClick()
        waitText("${config.up.name} 开播了")
        rule.onNodeWithText("知道了").performClick()
        waitText("粉丝 ", substring = true)
        rule.onNodeWithText("直播中").assertExists()
        // Fails early on an empty config, because the countdown check and the link loop below rely
        // on events and official entries existing.
        assertTrue(config.events.isNotEmpty() && config.up.official.isNotEmpty())
        rule.onNodeWithText("距离「", substring = true).assertExists()
        // performScrollTo fails when no node carries the title, so each official entry must render
        // its title as its own text node.
        config.up.official.forEach { rule.onNodeWithText(it.title).performScrollTo() }
    }
}
