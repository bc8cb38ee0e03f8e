/*
 * Keeps chat messages for every room in one JSON array string under a single key in private
 * SharedPreferences. Each read parses the whole array, and each write rebuilds and rewrites it.
 * messages filters one room and sorts it by time. send and seedOnce append a message and save the
 * list, which keeps only the newest 500 across all rooms. directChats groups the dm: rooms into
 * summaries.
 */
package com.garrotec.assistant.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 本机聊天记录（SharedPreferences JSON）。
 * - 公开频道 public
 * - 当地互通会场 local:<region>
 * - 私聊 dm:<对方称呼>
 */
object ChatStore {
    private const val PREFS = "chat_store"
    private const val KEY_MESSAGES = "messages"

    const val ROOM_PUBLIC = "public"

    /**
     * A blank region maps to one fallback label, so every blank region shares the same room.
     */
    fun roomLocal(region: String): String = "local:" + region.ifBlank { "未知" }
    /**
     * The name is trimmed, so "A " and "A" resolve to the same direct room.
     */
    fun roomDirect(name: String): String = "dm:" + name.trim()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun loadAll(context: Context): MutableList<ChatMessage> {
        // Any parse failure, such as corrupt JSON, yields an empty list instead of throwing. A
        // missing key also gives an empty list.
        val raw = runCatching {
            val s = prefs(context).getString(KEY_MESSAGES, null) ?: return@runCatching emptyList()
            val arr = JSONArray(s)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Fields that are absent fall back to the opt defaults: an empty string, 0, or
                // false.
                ChatMessage(
                    id = o.optString("id"),
                    room = o.optString("room"),
                    author = o.optString("author"),
                    text = o.optString("text"),
                    time = o.optLong("time"),
                    mine = o.optBoolean("mine"),
                    media = o.optString("media"),
                )
            }
        }.getOrElse { emptyList() }
        return raw.toMutableList()
    }

    private fun saveAll(context: Context, list: List<ChatMessage>) {
        val arr = JSONArray()
        // The stored order is append order, so the oldest messages are dropped first. For example,
        // with 501 messages stored, the first one is lost. The cap counts all rooms together.
        list.takeLast(500).forEach { m ->
            arr.put(
                JSONObject()
                    .put("id", m.id)
                    .put("room", m.room)
                    .put("author", m.author)
                    .put("text", m.text)
                    .put("time", m.time)
                    .put("mine", m.mine)
                    .put("media", m.media),
            )
        }
        prefs(context).edit().putString(KEY_MESSAGES, arr.toString()).apply()
    }

    /**
     * sortedBy is stable, so messages with the same millisecond keep their stored order.
     */
    fun messages(context: Context, room: String): List<ChatMessage> =
        loadAll(context).filter { it.room == room }.sortedBy { it.time }

    fun send(context: Context, room: String, author: String, text: String, media: String = "") {
        // A message needs either text or media. Whitespace-only text with no media is ignored.
        if (text.isBlank() && media.isBlank()) return
        val all = loadAll(context)
        all.add(
            ChatMessage(
                id = UUID.randomUUID().toString(),
                room = room,
                author = author.ifBlank { "我" },
                text = text.trim(),
                time = System.currentTimeMillis(),
                mine = true,
                media = media,
            ),
        )
        saveAll(context, all)
    }

    /** 会场为空时写入一条消息 */
    fun seedOnce(context: Context, room: String, author: String, text: String) {
        // The message is written only when the room has no messages, so repeated calls add at most
        // one.
        if (messages(context, room).isNotEmpty()) return
        val all = loadAll(context)
        all.add(
            ChatMessage(
                id = UUID.randomUUID().toString(),
                room = room,
                author = author,
                text = text,
                time = System.currentTimeMillis(),
                mine = false,
            ),
        )
        saveAll(context, all)
    }

    /** 私聊会话列表（有过聊天记录的称呼） */
    fun directChats(context: Context): List<DirectChat> {
        val all = loadAll(context).filter { it.room.startsWith("dm:") }
        return all
            .groupBy { it.room }
            .map { (room, msgs) ->
                val last = msgs.maxBy { it.time }
                // A media prefix selects a placeholder label; otherwise the preview is the message
                // text.
                val preview = when {
                    last.media.startsWith("img:") -> "[图片]"
                    last.media.startsWith("vid:") -> "[视频]"
                    else -> last.text
                }
                DirectChat(
                    name = room.removePrefix("dm:"),
                    lastText = preview,
                    lastTime = last.time,
                )
            }
            .sortedByDescending { it.lastTime }
    }

    fun clear(context: Context) {
        // This wipes the whole preferences file, covering every room.
        prefs(context).edit().clear().apply()
    }
}
