/*
 * Walks the About page of MainActivity: setUp opens 鸟蛋 and then 关于, and the tests use the StandIns
 * update server and Robolectric shadows. The first test checks for updates twice, meets the
 * unknown-sources permission, then downloads and installs. The second edits the update server base
 * and resets it. Started activities are read back with nextStartedActivity, which hands out each
 * recorded intent once.
 */
package com.garrotec.assistant.ui.about

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.UpdateCenter
import com.garrotec.assistant.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AboutScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        // FileProvider caches its roots per JVM; each Robolectric test has other app dirs
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        StandIns.start(ctx)
        // The rule has already launched MainActivity before @Before runs, so these taps reach a
        // live screen.
        rule.onNodeWithText("鸟蛋").performClick()
        tap("关于")
    }
    @After fun tearDown() = StandIns.stop()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches the text only under a dialog, so a node with the same label elsewhere on the page is
     * not picked.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun checkDownloadAndInstallAnUpdate() {
        rule.onNodeWithText("版本 0.1.0 · 非官方粉丝工具").assertExists()
        rule.onNodeWithText("当前版本 v0.1.0").performScrollTo()
        // Published as 0.1.0 with code 1, the version the screen shows, so the check must report
        // 已是最新版本.
        StandIns.update.publish("0.1.0", 1, "同一版本", byteArrayOf(0))
        tap("检查更新")
        waitText("已是最新版本")

        // 200,000 bytes counting 0, 1, 2… and wrapping every 256, so the byte-for-byte check below
        // catches a truncated or reordered download.
        val apk = ByteArray(200_000) { it.toByte() }
        StandIns.update.publish("0.2.0", 2, "新增鸟蛋页", apk)
        tap("检查更新")
        waitText("发现新版本 v0.2.0")
        // installing unknown apps not yet allowed: the settings page opens instead
        inDialog("下载并安装").performClick()
        // The first tap comes before the shadow grants installs, so it opens the
        // unknown-app-sources settings page instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rule.activity).nextStartedActivity.action)
        waitText("请先允许「安装未知应用」，再回来点下载")

        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        inDialog("下载并安装").performClick()
        waitText("下载完成，可以安装了。")
        assertArrayEquals(apk, UpdateCenter.cachedApk(ctx).readBytes())
        inDialog("安装").performClick()
        val install = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The install intent is ACTION_VIEW with the APK MIME type. It is built after setUp
        // cleared the FileProvider cache.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun updateServerIsEditedAndReset() {
        tap("服务器")
        rule.onNodeWithText("自建更新服务器基址").performTextReplacement("https://updates.bird.test/")
        tap("保存")
        // The shown base drops the trailing slash that was typed.
        rule.onNodeWithText("更新服务器：https://updates.bird.test").performScrollTo()
        rule.onNodeWithText("已保存").assertExists()
        tap("服务器"); tap("恢复默认")
        rule.onNodeWithText("更新服务器：${UpdateCenter.DEFAULT_BASE_URL}").performScrollTo()
        rule.onNodeWithText("已恢复默认").assertExists()
    }
}
