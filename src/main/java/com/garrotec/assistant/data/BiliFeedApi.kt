/*
 * Fetches one user's bilibili space feed and turns it into FeedItem lists, with a ten-minute
 * in-memory cache kept per uid. dynamics() is the entry point: it serves a fresh cache hit,
 * otherwise calls getWithRetry, which calls get, then checks the response code and maps each item
 * through parseDynamic. videos() only filters and relabels what dynamics() returns, so both share
 * one cache and one request path. The three @Volatile cache fields are written together after a
 * successful parse and read without a lock.
 */
package com.garrotec.assistant.data

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.Request

/**
 * B 站投稿 / 动态（web-dynamic 接口）。
 *
 * 结果项复用 FeedItem：kind 取 视频 / 图文 / 动态 / 投稿，url 用
 * https://www.bilibili.com/video/<BV> 或 https://t.bilibili.com/<id>。
 */
object BiliFeedApi {
    private const val TAG = "BiliFeedApi"
    private const val DEFAULT_UID = 282994L
    private const val CACHE_TTL = 10 * 60_000L

    private val json = Json { ignoreUnknownKeys = true }

    // 命中这些风控码时回退到已有缓存
    private val RISK_CODES = setOf(-352, -412, -509, -799)

    /**
     * Time in epoch milliseconds when dynCache was filled; zero means never filled.
     */
    @Volatile private var dynAt = 0L
    @Volatile private var dynCache: List<FeedItem>? = null
    @Volatile private var dynUid = 0L   // dynCache 属于哪个 uid

    // -------- 随机生成 buvid3，塞进 Cookie --------
    private val buvid: String by lazy {
        // A random UUID gives 32 uppercase hex characters plus a fixed suffix, and lazy keeps one
        // value for the life of the process.
        UUID.randomUUID().toString().replace("-", "").uppercase() + "infoc"
    }

    private suspend fun get(url: String, uid: Long): String = BiliHttp.rateLimited {
        val req = Request.Builder()
            .url(url)
            .header("Referer", "https://space.bilibili.com/$uid")
            .header("Origin", "https://space.bilibili.com")
            .header("Cookie", "buvid3=$buvid")
            .build()
        // The body is read inside use, so the response is closed before returning. A null body
        // throws, and dynamics turns that into a failed Result.
        BiliHttp.client.newCall(req).execute().use { it.body?.string() ?: error("空响应") }
            .also { Log.d(TAG, "GET ${url.substringBefore('?')} -> ${it.take(80)}") }
    }

    /** -412 时等 3s 再试一次。 */
    private suspend fun getWithRetry(url: String, uid: Long): String {
        val body = get(url, uid)
        // The check runs on the raw text before any parsing and matches the code written with or
        // without a space after the colon. The retry happens only once, and its body is returned
        // even if it carries -412 again.
        if (body.contains("\"code\":-412") || body.contains("\"code\": -412")) {
            Log.w(TAG, "-412 风控，3 秒后重试")
            delay(3_000)
            return get(url, uid)
        }
        return body
    }

    // ============ 投稿 + 动态（带 10 分钟缓存） ============
    suspend fun dynamics(uid: Long = DEFAULT_UID): Result<List<FeedItem>> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The cache is served only when it belongs to the same uid and is under CACHE_TTL old. For
        // example, a list cached 9 minutes ago is returned, and one cached 11 minutes ago triggers
        // a new request.
        dynCache?.let { if (dynUid == uid && now - dynAt < CACHE_TTL) return@withContext Result.success(it) }
        runCatching {
            BiliHttp.warmUp()
            val url = "https://api.bilibili.com/x/polymer/web-dynamic/v1/feed/space?host_mid=$uid"
            val body = getWithRetry(url, uid)
            // A body that is not a JSON object makes the cast throw, which runCatching records as
            // a failure.
            val root = json.parseToJsonElement(body) as JsonObject
            val code = root.int("code") ?: -1
            if (code in RISK_CODES) {
                // A risk code falls back to this uid's last good list even when it is past the TTL;
                // only with no cache for this uid does it fail.
                dynCache?.takeIf { dynUid == uid }?.let { return@runCatching it }
                throw IllegalStateException("B站 暂时限流（$code），过几分钟再试")
            }
            if (code != 0) throw IllegalStateException("code=$code ${root.str("message")}")
            val items = root.obj("data")?.arr("items") ?: JsonArray(emptyList())
            // Items that are not objects or have no id_str are dropped. The cache is replaced even
            // when the result is an empty list.
            items.mapNotNull { (it as? JsonObject)?.let { o -> parseDynamic(o) } }.also {
                dynCache = it
                dynUid = uid
                dynAt = System.currentTimeMillis()
            }
        }.onFailure { Log.w(TAG, "dynamics 失败: ${it.message}") }
    }

    private fun parseDynamic(o: JsonObject): FeedItem? {
        val id = o.str("id_str") ?: return null
        val modules = o.obj("modules")
        val dyn = modules?.obj("module_dynamic")
        val major = dyn?.obj("major")

        val archive = major?.obj("archive")
        val draw = major?.obj("draw")
        val opus = dyn?.obj("opus")

        // The title comes from the first source present, in this order: video title, non-blank
        // description text, opus summary lines joined by newlines, a picture-count label, then a
        // generic label.
        val title = archive?.str("title")
            ?: dyn?.obj("desc")?.str("text")?.takeIf { it.isNotBlank() }
            ?: opus?.arr("summary")?.mapNotNull { (it as? JsonObject)?.str("text") }?.joinToString("\n")
            ?: draw?.arr("items")?.let { if (it.isEmpty()) "（图文动态）" else "（图片动态 · ${it.size} 张）" }
            ?: "（动态）"
        val cover = archive?.str("cover")
            ?: draw?.arr("items")?.firstOrNull()?.let { (it as? JsonObject)?.str("src") }
            ?: opus?.arr("pics")?.firstOrNull()?.let { (it as? JsonObject)?.str("url") }
            ?: ""
        val bvid = archive?.str("bvid")
        val jump = archive?.str("jump_url") ?: opus?.str("jump_url")
        // A BV id wins over a jump URL, and the dynamic's own page is used only when neither is
        // present.
        val url = when {
            !bvid.isNullOrBlank() -> "https://www.bilibili.com/video/$bvid"
            !jump.isNullOrBlank() -> normalizeUrl(jump)
            else -> "https://t.bilibili.com/$id"
        }
        // A missing pub_ts becomes 0, which fmtTime renders as an empty string.
        val pubTs = modules?.obj("module_author")?.long("pub_ts") ?: 0L
        val kind = when {
            archive != null -> "视频"
            draw?.arr("items") != null -> "图文"
            else -> "动态"
        }
        // The title is trimmed, and the cover is normalised so that a blank cover stays empty.
        return FeedItem(id, kind, title.trim(), normalizeUrl(cover), url, fmtTime(pubTs))
    }

    // ============ 最近投稿（仅视频） ============
    @Volatile private var videoAt = 0L
    @Volatile private var videoCache: List<FeedItem>? = null

    /**
     * This reuses the dynamics cache, keeps only items of kind 视频, caps the list at count and
     * relabels them 投稿. With the default count of 12, a feed of 20 items holding 5 videos yields
     * those 5 videos.
     */
    suspend fun videos(uid: Long = DEFAULT_UID, count: Int = 12): Result<List<FeedItem>> = run {
        dynamics(uid).map { list ->
            list.filter { it.kind == "视频" }.take(count).map { it.copy(kind = "投稿") }
        }
    }

    private fun normalizeUrl(u: String): String = when {
        u.isBlank() -> ""
        u.startsWith("//") -> "https:$u"
        u.startsWith("http://") -> u.replaceFirst("http://", "https://")
        u.startsWith("/") -> "https://www.bilibili.com$u"
        else -> u
    }

    private fun fmtTime(sec: Long): String {
        if (sec <= 0) return ""
        // Age is measured in seconds. For example, an age of 7200 gives "2 小时前", and anything 30
        // days or older prints the calendar date instead.
        val age = System.currentTimeMillis() / 1000 - sec
        return when {
            age < 3600 -> "${age / 60} 分钟前"
            age < 86400 -> "${age / 3600} 小时前"
            age < 86400 * 30 -> "${age / 86400} 天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(sec * 1000))
        }
    }

    // ---- JsonObject 小扩展 ----
    private fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject
    private fun JsonObject.arr(k: String): JsonArray? = this[k] as? JsonArray
    /**
     * This returns null for a missing key, a non-primitive value or a JSON null, which is what
     * lets the ?: fallback chains in parseDynamic work.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
}
