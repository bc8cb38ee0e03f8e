/*
 * Drives the chat hub of MainActivity through its Compose UI. Helpers open the hub from 观鸟, wait
 * for rows in the first scrollable list, send text, and feed picker results through Robolectric's
 * activity shadow. Local tests seed ChatStore, ForumStore and ProfileStore directly and check
 * rooms, media, direct chats, the inbox and unread state. Cloud tests start StandIns and check
 * that messages and images land in the Supabase tables and storage. The nickname 小鸟, set in most
 * tests, decides which messages count as mine.
 */
package com.garrotec.assistant.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.MainActivity
import com.garrotec.assistant.data.ChatStore
import com.garrotec.assistant.data.ConfigLoader
import com.garrotec.assistant.data.ForumMedia
import com.garrotec.assistant.data.ForumStore
import com.garrotec.assistant.data.ProfileStore
import com.garrotec.assistant.data.UnreadStore
import com.garrotec.assistant.stubs.StandIns
import com.garrotec.assistant.ui.forum.assertJpegShown
import com.garrotec.assistant.ui.forum.galleryJpeg
import com.garrotec.assistant.ui.hasUnreadMessages
import kotlinx.coroutines.runBlocking
import java.io.File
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

@RunWith(AndroidJUnit4::class)
class ChatHubScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = StandIns.stop()

    private fun openChat() { rule.onNodeWithText("观鸟").performClick(); rule.onNodeWithText("聊天").performClick() }
    // lists load on IO: retry until the row can be scrolled to
    private fun shows(text: String) = rule.waitUntil(10_000) {
        // runCatching turns a failed scroll into false while the row is not there yet, so
        // waitUntil tries again.
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }
    /**
     * onFirst, since the text may match more than one node.
     */
    private fun tap(text: String) { shows(text); rule.onAllNodesWithText(text).onFirst().performClick() }
    private fun waitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun say(text: String) {
        // onNode requires exactly one node with a text-input action, so the screen must show a
        // single input field.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
        waitText(text)
    }
    /**
     * Left edge in root coordinates. A larger value means the message sits further right, which is
     * how mine are told from others'.
     */
    private fun left(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left
    private fun pick(button: String, result: Int, data: Intent?) {
        rule.onNodeWithContentDescription(button).performClick()
        // The click leaves a pending startActivityForResult. Its intent must be a GET_CONTENT
        // request, and the result and data then reach the activity as if the picker had answered.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(rule.activity).receiveResult(request.intent, result, data)
    }

    @Test
    fun profileButtonLandsOnTheLiveToolEvenAfterTheChatHalf() {
        openChat()
        rule.onNodeWithText("鸟蛋").performClick()
        rule.onNodeWithText("直播监听").performScrollTo().performClick()
        waitText("B站直播监听")
    }

    @Test
    fun publicRoomShowsMessagesNewestLastAndMineOnTheOtherSide() {
        ProfileStore.setNickname(ctx, "小鸟")
        ChatStore.seedOnce(ctx, ChatStore.ROOM_PUBLIC, "路人", "大家好")
        openChat()
        tap("公开频道")
        waitText("大家好")
        say("你好呀")
        // Messages come back oldest first, and the nickname set above becomes the author of the
        // sent one.
        assertEquals(listOf("大家好", "你好呀"), ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).map { it.text })
        assertEquals("小鸟", ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).last().author)
        assertTrue(left("你好呀") > left("大家好"))
    }

    @Test
    fun pickedImageAndVideoAreSentAsMediaAndACancelledPickSendsNothing() {
        // Three known bytes, so the copy kept in ForumMedia can be compared later.
        val picked = File(ctx.cacheDir, "pick.bin").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        openChat()
        tap("公开频道")
        pick("发送图片", Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.waitUntil(10_000) { ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).size == 1 }
        pick("发送视频", Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        rule.waitUntil(10_000) { ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).size == 2 }
        // A cancelled pick with no data must add no message. waitForIdle lets any such send run
        // before the count.
        pick("发送图片", Activity.RESULT_CANCELED, null)
        rule.waitForIdle()

        val media = ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).map { it.media }
        assertEquals(2, media.size)
        // Each media string is a kind prefix plus a generated name: 36 hex digits and hyphens, as
        // in a UUID in 8-4-4-4-12 form, then .jpg or .mp4.
        assertTrue(media[0], media[0].matches(Regex("img:[0-9a-f-]{36}\\.jpg")))
        assertTrue(media[1], media[1].matches(Regex("vid:[0-9a-f-]{36}\\.mp4")))
        // Removing the img: prefix gives the file name under ForumMedia, whose bytes are the
        // picked 7, 8, 9.
        assertTrue(ForumMedia.file(ctx, media[0].removePrefix("img:")).readBytes().contentEquals(byteArrayOf(7, 8, 9)))
        rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("播放")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("图片").assertExists()
    }

    @Test
    fun directMessagesListFollowedAndPastChatsAndOpenTheirRoom() {
        ProfileStore.setNickname(ctx, "小鸟")
        // Following 阿鸢 alone lists them among direct chats with no message yet. 老朋友 is listed
        // because of a past conversation.
        ForumStore.toggleFollow(ctx, "阿鸢")
        ChatStore.send(ctx, ChatStore.roomDirect("老朋友"), "小鸟", "上次那首歌")
        openChat()
        shows("上次那首歌")
        tap("阿鸢")
        rule.onNodeWithContentDescription("发送").assertExists()
        say("在吗")
        rule.onNodeWithContentDescription("返回").performClick()
        shows("在吗")
        // After the new message, the followed chat comes first in directChats, with 在吗 as its last
        // text.
        assertEquals("在吗", ChatStore.directChats(ctx).first().lastText)
        assertEquals("阿鸢", ChatStore.directChats(ctx).first().name)
    }

    @Test
    fun inboxShowsRepliesLikesAndNoticesAndOpeningClearsUnread() {
        ProfileStore.setNickname(ctx, "小鸟")
        val post = ForumStore.add(ctx, "新歌分享", "正文", "小鸟")
        // Of these comments, only 路人's on 小鸟's post should show as a reply. 小鸟's own reply and
        // 阿鸢's comment on another's post are checked absent at the end. The own like gives a count
        // of 1.
        ForumStore.addComment(ctx, post.id, "路人", "好听！")
        ForumStore.addComment(ctx, post.id, "小鸟", "谢谢")
        ForumStore.toggleLike(ctx, post.id)
        ForumStore.addComment(ctx, ForumStore.add(ctx, "别人的帖", "x", "路人").id, "阿鸢", "沙发")
        ChatStore.seedOnce(ctx, ChatStore.ROOM_PUBLIC, "路人", "大家好")
        // 小鸟 writes in the public room after 路人's seeded message, so hasUnread is true before the
        // hub opens.
        ChatStore.send(ctx, ChatStore.ROOM_PUBLIC, "小鸟", "嗨")
        assertTrue(runBlocking { UnreadStore.hasUnread(ctx) })

        openChat()
        rule.waitUntil(10_000) { runBlocking { !UnreadStore.hasUnread(ctx) } }
        shows("路人 回复了《新歌分享》")
        shows("共收到 1 个赞")
        shows("来自你发的 1 条帖子")
        // Every notice from the loaded config must be listed in the inbox.
        ConfigLoader.load(ctx).notices.forEach { shows(it.title) }
        assertEquals(0, rule.onAllNodesWithText("回复了《别人的帖》", substring = true).fetchSemanticsNodes().size)
        assertEquals(0, rule.onAllNodesWithText("小鸟 回复了《新歌分享》").fetchSemanticsNodes().size)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cloudLocalRoomAndInboxGoThroughSupabaseWithImagesInStorage() {
        // Starting StandIns here points the app at the Supabase server, so the room and inbox
        // below are read from its tables.
        val sb = StandIns.start(ctx).supabase
        ProfileStore.setNickname(ctx, "小鸟")
        ProfileStore.setRegion(ctx, "上海")
        sb.insert("messages", mapOf("room" to "local:上海", "author" to "路人", "text" to "云端你好"))
        val post = sb.insert("posts", mapOf("title" to "云端帖", "body" to "正文", "author" to "小鸟"))
        // The comment links to the post through the id taken from the row that insert returned.
        sb.insert("comments", mapOf("post_id" to post["id"]?.jsonPrimitive?.contentOrNull, "author" to "路人", "body" to "顶"))
        openChat()
        shows("路人 回复了《云端帖》")
        // The row was inserted with room local:上海, the key that roomLocal gives for the region set
        // above.
        tap("当地互通会场 · 上海")
        waitText("云端你好")
        say("收到")
        assertTrue(sb.rows("messages").any { it["text"]?.jsonPrimitive?.contentOrNull == "收到" && it["author"]?.jsonPrimitive?.contentOrNull == "小鸟" })
        // Nothing sent in the cloud room is written to ChatStore.
        assertTrue(ChatStore.messages(ctx, ChatStore.roomLocal("上海")).isEmpty())
        assertTrue(left("收到") > left("云端你好"))
        pick("发送图片", Activity.RESULT_OK, Intent().setData(ctx.galleryJpeg()))
        // Three rows: the seeded one, 收到, and the image message.
        rule.waitUntil(10_000) { sb.rows("messages").size == 3 }
        val media = sb.rows("messages").last()["media"]?.jsonPrimitive?.contentOrNull!!
        // Cloud media name a storage path, img/ plus a UUID-style name, rather than a bare file
        // name.
        assertTrue(media, media.matches(Regex("img:img/[0-9a-f-]{36}\\.jpg")))
        rule.assertJpegShown(media.removePrefix("img:"))
    }

    @Test
    fun cloudChatLightsTheBadgeForAnotherUsersNewerMessageAndOpeningTheHubClearsIt() {
        val sb = StandIns.start(ctx).supabase
        ProfileStore.setNickname(ctx, "小鸟")
        sb.insert("messages", mapOf("room" to ChatStore.ROOM_PUBLIC, "author" to "小鸟", "text" to "有人吗"))
        sb.insert("messages", mapOf("room" to ChatStore.ROOM_PUBLIC, "author" to "路人", "text" to "我在"))
        // The badge is found by its state description, not by text.
        val badge = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "有未读消息")
        rule.onNodeWithText("鸟蛋").performClick()
        // Opening 鸟蛋 leaves the chat hub unseen, so exactly one badge should light for 路人's
        // message, which was inserted after 小鸟's.
        rule.waitUntil(10_000) { rule.onAllNodes(badge).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("观鸟").performClick()
        rule.onNode(badge).assertDoesNotExist()
        assertFalse(runBlocking { hasUnreadMessages(ctx) })
    }
}
