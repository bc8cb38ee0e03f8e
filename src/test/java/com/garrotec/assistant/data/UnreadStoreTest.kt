package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UnreadStoreTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun othersNewerMessageInMyRoomIsUnreadUntilTheHubIsSeen() = runBlocking {
        val room = ChatStore.roomDirect("小鸟")
        ChatStore.seedOnce(ctx, room, "小鸟", "在吗")
        assertFalse(UnreadStore.hasUnread(ctx)) // not a room I take part in yet
        ChatStore.send(ctx, room, "我", "在")
        assertTrue(UnreadStore.hasUnread(ctx))
        UnreadStore.markSeen(ctx)
        assertFalse(UnreadStore.hasUnread(ctx))
        // Keeps the next message's time after the seen mark, so the last false comes from who
        // wrote it, not from a shared millisecond.
        Thread.sleep(5)
        ChatStore.send(ctx, room, "我", "人呢") // my own newer message
        assertFalse(UnreadStore.hasUnread(ctx))
    }
}
