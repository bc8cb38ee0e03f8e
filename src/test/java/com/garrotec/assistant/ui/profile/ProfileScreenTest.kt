/*
 * Exercises the profile tab opened from 鸟蛋. It covers the local profile fields and avatar kept by
 * ProfileStore, email sign-up and sign-in through SupabaseAuth, cloud settings in SupabaseStore,
 * feedback, the page-animation settings and the community list. Tests that need the network start
 * StandIns and read its supabase part back through rows() to check what reached each table;
 * tearDown stops it after every test. reopen() switches to the 许愿 tab and back, so checks made
 * after it must find values that were stored. The dialog helpers restrict matches to nodes inside
 * a dialog, because labels such as 保存 can also appear on the page.
 */
package com.garrotec.assistant.ui.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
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
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.ProfileStore
import com.garrotec.assistant.data.SupabaseAuth
import com.garrotec.assistant.data.SupabaseStore
import com.garrotec.assistant.data.UiSettings
import com.garrotec.assistant.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ProfileScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = StandIns.stop()

    private fun open() = rule.onNodeWithText("鸟蛋").performClick()
    private fun reopen() { rule.onNodeWithText("许愿").performClick(); rule.waitForIdle(); open() }
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun typeInDialog(text: String) = rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(text)
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun waitText(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the first node with exactly this text into view; it fails if there is none, so it
     * also serves as an existence check.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo()
    /**
     * Reads one column of every row in a table as strings; a missing key or a JSON null gives
     * null.
     */
    private fun rows(table: String, col: String) = StandIns.supabase.rows(table).map { it[col]?.jsonPrimitive?.contentOrNull }

    @Test
    fun profileFieldsAreStoredShownAgainAndCleared() {
        open()
        tap("名称"); typeInDialog("小鸟"); inDialog("保存").performClick()
        tap("性别"); inDialog("女").performClick(); inDialog("保存").performClick()
        tap("地区")
        // Scrolling the dialog's list to index 4 is expected to select 广东 · 广州, which the dialog
        // reports before it is confirmed.
        rule.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToIndex(4)
        waitText("当前：广东 · 广州"); inDialog("确定").performClick()
        tap("签名"); typeInDialog("今天也在听歌"); inDialog("保存").performClick()

        reopen()
        listOf("小鸟", "女", "广东 · 广州", "今天也在听歌").forEach { shows(it) }
        tap("清空本机资料"); inDialog("清空").performClick()
        // Four fields were set, so after clearing each of them shows 未设置.
        assertEquals(4, rule.onAllNodesWithText("未设置").fetchSemanticsNodes().size)
        assertEquals("", ProfileStore.load(ctx).region)
    }

    @Test
    fun avatarIsPickedAndRemoved() {
        // The stored avatar file must later hold exactly these three bytes.
        val picked = File(ctx.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        open()
        tap("更换头像")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivers the file URI as the picker's result.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.onNodeWithContentDescription("头像").assertExists()
        assertTrue(File(ProfileStore.load(ctx).avatarPath).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        tap("移除头像")
        rule.onNodeWithContentDescription("头像").assertDoesNotExist()
        assertEquals("", ProfileStore.load(ctx).avatarPath)
    }

    @Test
    fun signUpSignOutAndSignInClaimsGuestContent() {
        StandIns.start(ctx)
        open()
        // An address with no dot after the @ gets the format hint.
        type("邮箱", "bird@example"); tap("注册")
        shows("邮箱格式不对，例如 name@example.com")
        type("邮箱", "bird@example.com"); type("密码", "secret1"); tap("注册")
        waitText("已登录：bird@example.com", substring = true)
        reopen()
        // The UID shown is the short form returned by SupabaseAuth.shortUid.
        shows("已登录：bird@example.com · UID ${SupabaseAuth.shortUid(ctx)}")
        tap("退出登录")
        waitText("游客（未登录）")

        // content written under an earlier (guest) uid moves to the account that signs in
        ctx.getSharedPreferences("supabase_auth", Context.MODE_PRIVATE).edit().putString("uid", "guest-0001").commit()
        StandIns.supabase.insert("posts", mapOf("title" to "旧帖", "body" to "正文", "author" to "游客", "author_uid" to "guest-0001"))
        reopen()
        type("邮箱", "bird@example.com"); type("密码", "secret1"); tap("登录")
        waitText("登录成功：bird@example.com")
        val uid = SupabaseAuth.uid(ctx)
        // Passes once every posts row carries the signed-in uid; since only one row was inserted,
        // that row has been moved.
        rule.waitUntil(10_000) { rows("posts", "author_uid") == listOf(uid) }
    }

    @Test
    fun nicknameChangeWhenSignedInGoesToTheCloud() {
        StandIns.start(ctx)
        // Another account already holds 阿鸢, so renaming to it later has to be refused.
        StandIns.supabase.insert("profiles", mapOf("uid" to StandIns.supabase.addUser("o@example.com", "secret1"), "nickname" to "阿鸢"))
        StandIns.supabase.addUser("bird@example.com", "secret1")
        // Signs in outside the UI; runBlocking waits for the suspend call to finish.
        runBlocking { SupabaseAuth.signInWithEmail(ctx, "bird@example.com", "secret1") }
        val uid = SupabaseAuth.uid(ctx)
        // MainActivity's sync after sign-in gives the account its profile row
        rule.waitUntil(10_000) { uid in rows("profiles", "uid") }
        open()
        tap("名称"); typeInDialog("小鸟"); inDialog("保存").performClick()
        waitText("云端昵称已更新")
        assertTrue("小鸟" in rows("profiles", "nickname"))
        tap("名称"); typeInDialog("阿鸢"); inDialog("保存").performClick()
        waitText("这个昵称已经有人用了")
    }

    @Test
    fun cloudSettingsTestSaveSwitchesAndClear() {
        // With supabase = false the page shows 未配置 until the URL and key are typed in.
        StandIns.start(ctx, supabase = false)
        open()
        shows("未配置")
        // The URL is entered with a /rest/v1/ suffix, but after reopening the page must show the
        // bare url.
        type("项目 URL", StandIns.supabase.url + "/rest/v1/"); type("anon key", StandIns.supabase.anonKey)
        tap("测试连接")
        waitText("连接成功，posts 表可访问")
        tap("保存")
        // Turns forum sync off while chat sync stays on, as the assertion below checks.
        tap("论坛云同步")
        reopen()
        shows("已配置"); shows(StandIns.supabase.url)
        rule.onNodeWithText("论坛云同步").assertIsOff()
        assertTrue(SupabaseStore.isConfigured(ctx) && !SupabaseStore.forumCloud(ctx) && SupabaseStore.chatCloud(ctx))
        tap("清除")
        shows("未配置")
        assertFalse(SupabaseStore.isConfigured(ctx))
    }

    @Test
    fun feedbackReachesTheCloud() {
        StandIns.start(ctx)
        open()
        type("想说的话", "希望加个夜间模式"); tap("发送反馈")
        waitText("已发送，谢谢反馈")
        // Exactly one feedback row exists, and it holds this text.
        assertEquals(listOf("希望加个夜间模式"), rows("feedback", "text"))
    }

    @Test
    fun pageAnimationAndSwipeBackAreKept() {
        open()
        tap("页面动画"); inDialog("淡入淡出").performClick()
        tap("左缘右滑返回")
        reopen()
        shows("淡入淡出")
        rule.onNodeWithText("左缘右滑返回").performScrollTo().assertIsOff()
        // The stored value for the 淡入淡出 choice.
        assertEquals("crossfade", UiSettings.pageAnim(ctx))
        assertFalse(UiSettings.gestureNav(ctx))
    }

    @Test
    fun communityPageListsEntriesAndGroups() {
        val config = ConfigLoader.load(ctx)
        open()
        tap("社区")
        shows("社区入口")
        // Fails on an empty config so that the loop below checks at least one entry.
        assertTrue(config.community.isNotEmpty() && config.groups.isNotEmpty())
        (config.community.map { it.title } + config.groups.map { it.name }).forEach { shows(it) }
    }
}
