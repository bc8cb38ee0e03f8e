/*
 * Checks how Backend.current chooses between phone storage and the cloud tables served by
 * StandIns. With no cloud set, forum and chat go to ForumStore and ChatStore; with it, forum and
 * chat each follow their own SupabaseStore sync switch. Backend.current is fetched again after
 * each switch change rather than reusing b.
 */
package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.StandIns
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class BackendTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = StandIns.stop()

    @Test
    fun withoutCloudEverythingStaysOnThePhone() = runBlocking {
        StandIns.start(ctx, supabase = false)
        val b = Backend.current(ctx)
        ForumStore.add(ctx, "本机帖", "正文", "我")
        assertEquals(listOf("本机帖"), b.listPosts(ctx).map { it.title })
        b.sendMessage(ctx, ChatStore.ROOM_PUBLIC, "我", "你好")
        assertEquals("你好", ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).single().text)
    }

    @Test
    fun forumAndChatFollowTheirOwnSyncSwitch() = runBlocking {
        StandIns.start(ctx)
        StandIns.supabase.insert("posts", mapOf("title" to "云端帖", "body" to "b", "author" to "鸟"))
        // Only chat sync is turned off here; posts still come from the cloud row inserted above.
        SupabaseStore.setSyncChat(ctx, false)
        var b = Backend.current(ctx)
        assertEquals(listOf("云端帖"), b.listPosts(ctx).map { it.title })
        b.sendMessage(ctx, ChatStore.ROOM_PUBLIC, "我", "本机消息")
        assertEquals(1, ChatStore.messages(ctx, ChatStore.ROOM_PUBLIC).size)
        // The message lands in ChatStore and nothing reaches the messages table.
        assertTrue(StandIns.supabase.rows("messages").isEmpty())

        SupabaseStore.setSyncChat(ctx, true)
        SupabaseStore.setSyncForum(ctx, false)
        b = Backend.current(ctx)
        // With forum sync off, phone posts are listed, and this test added none.
        assertTrue(b.listPosts(ctx).isEmpty())
        b.sendMessage(ctx, ChatStore.ROOM_PUBLIC, "我", "云端消息")
        // The cloud row keeps the text as a JSON string; jsonPrimitive.content reads it without
        // quotes.
        assertEquals("云端消息", StandIns.supabase.rows("messages").single()["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun aPostThatFailsInPassingLeavesTheAuthorUidOnTheNextOne() = runBlocking {
        // Start then stop leaves the cloud address set with no server behind it, so addPost
        // returns false.
        StandIns.start(ctx); StandIns.stop() // Supabase set, but nobody answers
        assertFalse(Backend.current(ctx).addPost(ctx, "发不出去", "b", "我", ""))
        StandIns.start(ctx)
        SupabaseAuth.signUpWithEmail(ctx, "me@example.com", "secret1").getOrThrow()
        assertTrue(Backend.current(ctx).addPost(ctx, "云端帖", "b", "我", ""))
        // single() shows the failed post never reached the table, and author_uid must equal the
        // uid signed in now.
        assertEquals(SupabaseAuth.uid(ctx), StandIns.supabase.rows("posts").single()["author_uid"]!!.jsonPrimitive.content)
    }
}
