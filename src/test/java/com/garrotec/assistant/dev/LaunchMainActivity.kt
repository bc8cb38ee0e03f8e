/*
 * Opens MainActivity under Robolectric on a 360×740 dp xhdpi screen with native graphics, after
 * seeding StandIns with a bili user, a room, a dynamic and one forum post. It waits for the seeded
 * post and saves a screenshot, taps 快捷 and saves another, then relaunches with the open_tool=live
 * extra and waits for the live tool's title. show() writes each PNG and prints every text in the
 * semantics tree, so each screen leaves both an image and a text dump.
 */
package com.garrotec.assistant.dev

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.stubs.StandIns
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Not a surefire test (its name does not end in Test); AppLauncher runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class LaunchMainActivity {
    /**
     * An empty rule launches nothing itself. ActivityScenario starts the activity, which lets the
     * second launch carry an Intent extra.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Runs even when launch() fails, so the servers started there are shut down.
     */
    @After
    fun stop() = StandIns.stop()

    @Test
    fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // the stand-ins get a little data, as the servers would have it
        val standIns = StandIns.start(context)
        standIns.bili.setUser(282994, "泠鸢yousa", fans = 1_234_567)
        standIns.bili.setRoom(282994, 8792912, live = false, title = "今天也要好好唱歌")
        standIns.bili.addDynamic(282994, "900000000000000001", "新歌投稿啦", bvid = "BV1xx411c7mD", title = "新歌")
        standIns.supabase.insert("posts", mapOf("title" to "第一次来许愿", "body" to "希望今年的演唱会能抢到票！", "author" to "小鸟蛋", "region" to "上海"))

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The post arrives asynchronously. Waiting up to 10 s for its title keeps the first
        // screenshot from catching an empty list.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("第一次来许愿").fetchSemanticsNodes().isNotEmpty() }
        show("start (许愿)", scenario, "app-launch.png")

        rule.onNodeWithText("快捷").performClick()
        rule.waitForIdle()
        show("after tapping 快捷", scenario, "app-quick.png")

        scenario.close()

        // what the live notification's "open in app" action sends
        val live = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("open_tool", "live"))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("B站直播监听").fetchSemanticsNodes().isNotEmpty() }
        show("after an intent with open_tool=live", live, "app-open-live.png")
        live.close()
    }

    private fun show(title: String, scenario: ActivityScenario<MainActivity>, png: String) {
        // Set inside onActivity, which runs the block on the main thread and returns after it, so
        // the path is filled in before the println.
        var path = ""
        scenario.onActivity { activity ->
            val root = activity.window.decorView.rootView
            // Draws the whole decor view at its laid-out size. NATIVE graphics mode on the class
            // is what makes the pixels real.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The folder comes from the screenshot.dir system property, or target/screenshots if
            // it is unset.
            val file = File(System.getProperty("screenshot.dir", "target/screenshots"), png)
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            path = file.absolutePath
        }
        // Walks each semantics root of the unmerged tree level by level: generateSequence maps a
        // level to all its children and stops at an empty list. Each node's Text values are joined
        // with spaces, and nodes without text are skipped.
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString(" ") }
        }
        println("== $title: screenshot $path")
        println("   texts on screen: " + texts.joinToString(" | "))
    }
}
