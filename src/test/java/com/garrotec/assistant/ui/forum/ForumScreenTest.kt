package com.garrotec.assistant.ui.forum

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.CloudProfile
import com.garrotec.assistant.data.ForumMedia
import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.data.PostThrottle
import com.garrotec.assistant.data.ProfileStore
import com.garrotec.assistant.data.SupabaseAuth
import com.garrotec.assistant.data.SupabaseStorage
import coil.imageLoader
import com.garrotec.assistant.stubs.StandIns
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** A small real JPEG that the gallery hands over as content:// (needs native graphics). */
internal fun Context.galleryJpeg(): Uri {
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, out)
    // The registered stream is a single instance, so the picked image can be read through only
    // once.
    return Uri.parse("content://gallery/pick.jpg").also { shadowOf(contentResolver).registerInputStream(it, out.toByteArray().inputStream()) }
}

/** The stand-in's storage holds a JPEG at [path], and the app loaded it from the public URL. */
internal fun AndroidComposeTestRule<*, *>.assertJpegShown(path: String) {
    val ctx = activity
    val bytes = StandIns.supabase.file(path)!!
    // FF D8 is the JPEG start-of-image marker. The !! above fails if storage holds nothing at the
    // path.
    assertTrue(bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
    val url = SupabaseStorage.publicUrl(ctx, path)
    // The image counts as shown once Coil's memory cache holds an entry keyed by its public URL.
    waitUntil(10_000) { ctx.imageLoader.memoryCache?.keys.orEmpty().any { it.key == url } }
}

@RunWith(AndroidJUnit4::class)
class ForumScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = StandIns.stop()

    /** Tapping 许愿 again recreates the forum, which reloads what the test seeded. */
    private fun reload() { rule.onNodeWithText("许愿").performClick(); rule.waitForIdle() }
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Waits for exactly n matches, not at least n, so extra copies of the text keep the wait from
     * ending.
     */
    private fun waitText(text: String, n: Int = 1) = rule.waitUntil(10_000) { count(text) == n }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { count(text) == 0 }
    private fun waitDesc(desc: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().size == 1 }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * isSelectable picks the filter chip rather than another node with the same label, such as a
     * follow button.
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and isSelectable()).performScrollTo().performClick()
    private fun open(title: String) { waitText(title); rule.onNodeWithText(title, useUnmergedTree = true).performClick() }
    /**
     * Text fields inside a dialog, indexed in tree order. The composer's body is index 1 and the
     * search dialog's input is index 0.
     */
    private fun dialogField(i: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[i]
    /**
     * Starts StandIns and signs up a new user, then returns its uid. The app talks to Supabase as
     * that user from then on.
     */
    private fun cloud(): String = runBlocking {
        StandIns.start(ctx)
        SupabaseAuth.signUpWithEmail(ctx, "me@example.com", "secret1").getOrThrow()
        SupabaseAuth.uid(ctx)
    }
    private fun cloudPost(title: String) =
        StandIns.supabase.insert("posts", mapOf("title" to title, "body" to "正文", "author" to "路人"))
    private fun JsonObject.text(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    private fun toastSoon(text: String) = rule.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun postsListNewestFirst() {
        ForumStore.add(ctx, "旧帖", "第一条", "阿甲")
        ForumStore.add(ctx, "新帖", "第二条", "阿乙")
        // reload makes the forum read the seeded posts. Waiting for the older title shows the list
        // has been drawn.
        reload(); waitText("旧帖")
        fun top(t: String) = rule.onNodeWithText(t, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top
        // The newer post sits higher, so its top is smaller.
        assertTrue(top("新帖") < top("旧帖"))
    }

    @Test
    fun filtersAndTopicChipsNarrowTheList() {
        ProfileStore.setRegion(ctx, "广东 · 广州")
        // 甲帖 matches the set region and is featured below, and 乙帖 is by the followed author. The
        // bodies tag #新歌# with a closing mark and #翻唱 without one.
        val a = ForumStore.add(ctx, "甲帖", "#新歌# 好听", "阿甲", "广东 · 广州")
        ForumStore.add(ctx, "乙帖", "#翻唱 来了", "阿乙", "北京")
        ForumStore.setFeatured(ctx, a.id, true)
        ForumStore.toggleFollow(ctx, "阿乙")
        reload(); waitText("甲帖")
        // Each filter chip must drop the other post. 话题 shows both again until a topic chip is
        // chosen.
        chip("精品"); waitGone("乙帖"); waitText("甲帖")
        chip("同城"); waitGone("乙帖"); waitText("甲帖")
        chip("关注"); waitGone("甲帖"); waitText("乙帖")
        chip("话题"); waitText("甲帖"); waitText("乙帖")
        chip("#新歌"); waitGone("乙帖")
        // Scrolls the last scrollable node back to its first item before 乙帖 is counted again.
        chip("#新歌"); rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToIndex(0)
        waitText("乙帖") // tapping the chosen topic again clears it
        chip("#翻唱"); waitGone("甲帖")
        chip("全部话题"); waitText("甲帖")
    }

    @Test
    fun composeLocalPostKeepsStylesAndInsertsPickedImage() {
        val picked = File(ctx.cacheDir, "pick.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        rule.onNodeWithContentDescription("发帖").performClick()
        rule.onNodeWithText("标题").performTextInput("第一帖")
        tap("B"); dialogField(1).performTextInput("粗体")
        tap("图片")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Hands the picked file back as the picker's answer. The composer then puts an
        // [[img:name]] token into the body.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("[[img:", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 1
        }
        tap("发布")
        waitText("第一帖")
        val post = ForumStore.posts(ctx).single()
        // Takes the file name out of the [[img:…]] token in the stored body.
        val name = Regex("\\[\\[img:([^\\]]+)]]").find(post.body)!!.groupValues[1]
        assertTrue(ForumMedia.file(ctx, name).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // The rich form keeps 粗体 as one bold run and the image token as a plain run.
        assertEquals(listOf(RichRun("粗体", bold = true), RichRun("[[img:$name]]")), parseRuns(post.rich))
        // No nickname was set, so the post carries the default author 匿名鸟蛋.
        assertEquals("匿名鸟蛋", post.author)
        rule.onNodeWithContentDescription("图片").assertExists()
    }

    @Test
    fun publishTooSoonIsRefusedWithAToast() {
        // A mark made just now refuses the next post for a minute.
        PostThrottle.mark(ctx)
        rule.onNodeWithContentDescription("发帖").performClick()
        rule.onNodeWithText("标题").performTextInput("太快")
        tap("发布")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("发帖太快了"))
        assertTrue(ForumStore.posts(ctx).isEmpty())
        // The composer stays open, and nothing is stored.
        rule.onNodeWithText("发布").assertExists()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cloudPublishGoesToSupabaseWithTheImageInStorageAndClosesOnlyOnSuccess() {
        // cloud() runs before reload, so the reloaded forum reads from Supabase.
        cloud(); reload()
        rule.onNodeWithContentDescription("发帖").performClick()
        rule.onNodeWithText("标题").performTextInput("云端帖")
        tap("图片")
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(ctx.galleryJpeg()))
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("[[img:img/", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 1
        }
        tap("发布")
        // The composer closing, with 发布 gone, marks a successful publish.
        waitGone("发布")
        waitText("云端帖")
        val row = StandIns.supabase.rows("posts").single()
        assertEquals("云端帖", row.text("title"))
        // The body keeps the storage path, img/ plus a UUID-style name, inside the image token.
        val path = Regex("\\[\\[img:(img/[0-9a-f-]{36}\\.jpg)]]").find(row.text("body")!!)!!.groupValues[1]
        rule.assertJpegShown(path)
        // A cloud post leaves ForumStore empty.
        assertTrue(ForumStore.posts(ctx).isEmpty())
    }

    @Test
    fun failedCloudPublishKeepsTheComposerOpenWithAToast() {
        StandIns.start(ctx); StandIns.stop() // Supabase set, but nobody answers
        rule.onNodeWithContentDescription("发帖").performClick()
        rule.onNodeWithText("标题").performTextInput("发不出去")
        tap("发布")
        toastSoon("发布失败，请稍后重试")
        rule.onNodeWithText("发布").assertExists()
    }

    @Test
    fun localLikeTogglesInTheStore() {
        ForumStore.add(ctx, "点赞帖", "正文", "阿甲")
        reload(); waitText("点赞帖")
        rule.onNodeWithContentDescription("赞").performClick()
        // Waits for the description to flip to 已赞 and for the count text to read 1.
        waitDesc("已赞"); waitText("1")
        assertTrue(ForumStore.posts(ctx).single().liked)
        rule.onNodeWithContentDescription("已赞").performClick()
        // Unliking brings the count back to 0, both on screen and in the store.
        rule.waitUntil(10_000) { count("0") == 1 }
        assertEquals(0, ForumStore.posts(ctx).single().likes)
    }

    @Test
    fun cloudLikeTogglesThroughTheRpcAndShowsTheLikedSet() {
        val uid = cloud()
        cloudPost("云帖"); reload(); waitText("云帖")
        rule.onNodeWithContentDescription("赞").performClick()
        waitDesc("已赞")
        // The like row carries the uid that sign-up returned. Unliking deletes that row.
        assertEquals(uid, StandIns.supabase.rows("likes").single().text("uid"))
        rule.onNodeWithContentDescription("已赞").performClick()
        waitDesc("赞")
        assertTrue(StandIns.supabase.rows("likes").isEmpty())
    }

    @Test
    fun detailShowsBodyAndCommentsAndBackCloses() {
        // The body holds an image token followed by a markdown link, and the link shows as its
        // text 链接.
        ForumStore.add(ctx, "图帖", "[[img:a.jpg]][链接](https://example.com)", "阿乙")
        ForumStore.add(ctx, "详情帖", "**加粗**正文", "阿甲")
        reload(); waitText("链接")
        rule.onNodeWithContentDescription("图片").assertExists() // a link after a picture leaves the picture
        open("详情帖")
        waitGone("许愿") // the bottom bar hides while the detail is open
        // The ** markers are not shown: 加粗正文 appears as one text.
        rule.onNodeWithText("加粗正文").assertExists()
        rule.onNodeWithText("写评论").performTextInput("第一条评论")
        tap("发送")
        waitText("第一条评论")
        assertEquals("第一条评论", ForumStore.posts(ctx).first { it.title == "详情帖" }.comments.single().body)
        // Back goes through the activity's OnBackPressedDispatcher on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitText("许愿")
        // The list card now counts the new comment.
        rule.onNodeWithText("评论 1").assertExists()
    }

    @Test
    fun cloudCommentIsStoredAndShown() {
        cloud()
        cloudPost("云评帖"); reload(); open("云评帖")
        rule.onNodeWithText("写评论").performTextInput("云端评论")
        tap("发送")
        waitText("云端评论")
        assertEquals("云端评论", StandIns.supabase.rows("comments").single().text("body"))
    }

    @Test
    fun bookmarkAndFollowFlipOnTheCardAndFollowHoldsForEveryCardOfTheAuthor() {
        ForumStore.add(ctx, "另一帖", "正文", "阿甲")
        ForumStore.add(ctx, "收藏帖", "正文", "阿甲")
        reload(); waitText("收藏帖")
        // The first 收藏 button belongs to the newest card, 收藏帖.
        rule.onAllNodesWithText("收藏")[0].performClick(); waitText("已收藏")
        assertTrue(ForumStore.bookmarks(ctx).isNotEmpty())
        // !isSelectable leaves out the 关注 filter chip. Following 阿甲 flips the button on both cards
        // by that author, hence two 已关注.
        rule.onAllNodes(hasText("关注") and !isSelectable())[0].performClick(); waitText("已关注", 2)
        assertTrue(ForumStore.isFollowed(ctx, "阿甲"))
        rule.onAllNodesWithText("已关注")[0].performClick(); waitText("关注", 3) // both cards and the 关注 filter
        assertFalse(ForumStore.isFollowed(ctx, "阿甲"))
    }

    @Test
    fun adminModeFeaturesALocalPost() {
        // In admin mode local posts show 加精. Tapping it turns the label to 取消精品 and marks the post
        // featured.
        ForumStore.setAdminMode(ctx, true)
        ForumStore.add(ctx, "普通帖", "正文", "阿甲")
        reload(); waitText("普通帖")
        tap("加精"); waitText("取消精品")
        assertTrue(ForumStore.posts(ctx).single().featured)
    }

    @Test
    fun cloudAdminFeaturesThroughSupabase() {
        StandIns.start(ctx)
        // addUser returns the uid that addAdmin then marks as admin on the server.
        val uid = StandIns.supabase.addUser("admin@example.com", "secret1")
        StandIns.supabase.addAdmin(uid)
        runBlocking { SupabaseAuth.signInWithEmail(ctx, "admin@example.com", "secret1").getOrThrow() }
        // Admin state arrives after sign-in, so the test waits for it before it reloads.
        rule.waitUntil(10_000) { CloudProfile.isAdmin(ctx) }
        cloudPost("待加精"); reload(); waitText("待加精")
        tap("加精"); waitText("取消精品")
        // featured is read back as the JSON primitive's content, hence the string "true".
        assertEquals("true", StandIns.supabase.rows("posts").single().text("featured"))
    }

    @Test
    fun ownPostIsDeletedOnlyAfterConfirm() {
        // The nickname matches the post's author, and the test expects 删除 in its detail.
        ProfileStore.setNickname(ctx, "小鸟")
        ForumStore.add(ctx, "我的帖", "正文", "小鸟")
        reload(); open("我的帖")
        tap("删除")
        // Cancelling the confirm dialog must keep the post.
        rule.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1, ForumStore.posts(ctx).size)
        tap("删除")
        // Confirming closes the detail and returns to the list, where 许愿 shows, and the post is
        // gone from both store and screen.
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitText("许愿")
        assertTrue(ForumStore.posts(ctx).isEmpty())
        assertEquals(0, count("我的帖"))
    }

    @Test
    fun reportSendsTheChosenReason() {
        cloud()
        cloudPost("被举报"); reload(); open("被举报")
        tap("举报")
        // Choosing a reason in the dialog submits it at once, and the row in reports holds that
        // reason.
        rule.onNode(hasText("广告") and hasAnyAncestor(isDialog())).performClick()
        toastSoon("已提交举报")
        assertEquals("广告", StandIns.supabase.rows("reports").single().text("reason"))
    }

    @Test
    fun userSearchListsNicknameAndUid() {
        StandIns.start(ctx)
        StandIns.supabase.insert("profiles", mapOf("uid" to "u-42", "nickname" to "阿鸢"))
        rule.onNodeWithContentDescription("搜索用户").performClick()
        // The query 鸢 is part of the nickname 阿鸢. The result row shows the nickname and the uid
        // separated by two spaces.
        dialogField(0).performTextInput("鸢")
        tap("搜索")
        waitText("阿鸢  u-42")
    }
}
