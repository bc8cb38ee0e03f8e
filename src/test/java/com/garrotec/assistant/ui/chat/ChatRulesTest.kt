/*
 * Checks ChatStore's room keys and the chat UI's send helpers. Blank regions share one local room
 * and direct names are trimmed. Each send helper bumps the given tick once, and the direct-chat
 * list puts the newest message first, with media shown as tags.
 */
package com.garrotec.assistant.ui.chat

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.data.ChatStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ChatRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun roomNamesShareBlankRegionsAndTrimDirectNames() {
        // An empty region falls back to 未知, so every blank region shares local:未知.
        assertEquals("local:未知", ChatStore.roomLocal(""))
        assertEquals("local:上海", ChatStore.roomLocal("上海"))
        assertEquals(ChatStore.roomDirect("阿鸢"), ChatStore.roomDirect(" 阿鸢 "))
    }

    @Test
    fun mediaMessagesCarryTheirPrefixBumpTheTickAndPreviewAsMedia() = runBlocking {
        // One shared counter: three sends must raise it from 0 to 3.
        val tick = mutableIntStateOf(0)
        sendImageMessage(ctx, ChatStore.roomDirect("阿鸢"), "小鸟", "a.jpg", tick)
        // Each pause keeps the next message's time after the last one, so the newest-first order
        // in directChats is well defined.
        Thread.sleep(2)
        sendVideoMessage(ctx, ChatStore.roomDirect("老朋友"), "小鸟", "b.mp4", tick)
        Thread.sleep(2)
        sendChatText(ctx, ChatStore.roomDirect("路人"), "小鸟", "  你好  ", tick)
        assertEquals(3, tick.intValue)
        // roomDirect("阿鸢") is read back here as dm:阿鸢, and the stored media carries the img:
        // prefix.
        assertEquals("img:a.jpg", ChatStore.messages(ctx, "dm:阿鸢").single().media)
        // newest conversation first; media shows as a tag, text trimmed
        assertEquals(
            listOf("路人" to "你好", "老朋友" to "[视频]", "阿鸢" to "[图片]"),
            ChatStore.directChats(ctx).map { it.name to it.lastText },
        )
    }
}
