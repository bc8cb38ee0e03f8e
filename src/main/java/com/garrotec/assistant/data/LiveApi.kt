/*
 * Fetches the live room status of a user ID from the bilibili live API on the IO dispatcher and
 * turns the JSON reply into a LiveInfo. One OkHttp client, with 10-second connect and read
 * timeouts, and one lenient Json decoder are shared by every call. Network errors, an empty body,
 * a parse error and a nonzero API code all come back as Result.failure instead of being thrown.
 */
package com.garrotec.assistant.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

object LiveApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val json = Json {
        // Unknown fields in the reply are skipped, so the response class only has to declare the
        // fields it reads.
        ignoreUnknownKeys = true
    }

    /**
     * 查询某个 UP 主的直播间状态（通过 UID）。
     * 响应里 data.liveStatus 为 1 表示直播中。
     */
    suspend fun fetchLiveInfo(uid: Long): Result<LiveInfo> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("https://api.live.bilibili.com/room/v1/Room/getRoomInfoOld?mid=$uid")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android) GarroTecAssistant/0.1")
                .header("Referer", "https://live.bilibili.com/")
                .build()
            // use closes the response once the body has been read, including when an error is
            // raised inside the block.
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: error("empty body")
                val parsed = json.decodeFromString<RoomOldResponse>(body)
                // A nonzero code or a null data turns into an exception here, which the catch
                // below returns as a failure.
                if (parsed.code != 0 || parsed.data == null) {
                    error("bilibili code=${parsed.code} ${parsed.message}")
                }
                val d = parsed.data
                Result.success(
                    LiveInfo(
                        isLive = d.liveStatus == 1,
                        roomId = d.roomid,
                        title = d.title,
                        online = d.online,
                        url = d.url.ifBlank { "https://live.bilibili.com/${d.roomid}" },
                        cover = if (d.cover.startsWith("//")) "https:${d.cover}" else d.cover,
                        raw = body,
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
