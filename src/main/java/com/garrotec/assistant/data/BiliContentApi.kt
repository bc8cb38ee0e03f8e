/*
 * Fetches a user's profile card and newest uploads from Bilibili web endpoints through the shared
 * rate-limited client, keeping one in-memory entry per endpoint tagged with its uid and fetch
 * time. Both public functions run on the IO dispatcher and return a cached value when the uid
 * matches and the entry is within its TTL, unless forceRefresh is set. On a miss they warm up,
 * request, decode and retry once on a risk code. Only the video path records a cooldown and
 * refuses requests while it lasts. Every failure comes back wrapped in Result, not thrown.
 */
package com.garrotec.assistant.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * 获取 UP 主内容：名片与最新投稿（按发布时间倒序）。
 * 调用时先 warm-up。
 */
object BiliContentApi {
    private const val TAG = "BiliContentApi"
    /** 命中风控后的统一冷却时长：15 分钟 */
    private const val RISK_COOLDOWN_MILLIS = 15 * 60 * 1000L
    private const val CARD_CACHE_TTL_MILLIS = 30 * 60 * 1000L
    private const val VIDEO_CACHE_TTL_MILLIS = 10 * 60 * 1000L
    /**
     * Response codes treated as risk control; they trigger the single retry in both fetch
     * functions.
     */
    private val RISK_CODES = setOf(-352, -412)

    @Volatile
    private var riskCooldownUntil = 0L

    @Volatile
    private var cachedCard: UserCard? = null

    @Volatile
    private var cardCachedAt = 0L

    /** 缓存的名片和投稿各属于哪个 uid：换了 uid 就不用缓存 */
    @Volatile
    private var cardUid = 0L

    @Volatile
    private var videosUid = 0L

    @Volatile
    private var cachedVideos: List<VideoItem> = emptyList()

    @Volatile
    private var videosCachedAt = 0L

    /** 冷却中？（刚命中过风控时直接报错，避免继续触发风控） */
    private fun inCooldown(): Boolean =
        System.currentTimeMillis() < riskCooldownUntil

    private fun enterCooldown() {
        riskCooldownUntil = System.currentTimeMillis() + RISK_COOLDOWN_MILLIS
    }

    private val json = Json { ignoreUnknownKeys = true }

    /** 给投稿/名片接口加 Referer */
    private fun request(url: String, referer: String): okhttp3.Request {
        return okhttp3.Request.Builder()
            .url(url)
            .header("Referer", referer)
            .build()
    }

    /** 经限流后读取响应体，响应体为空时报错 */
    private suspend fun fetchBody(url: String, referer: String): String =
        BiliHttp.rateLimited {
            // use closes the response. A missing body raises an error that the caller's
            // runCatching turns into a failed Result.
            BiliHttp.client.newCall(request(url, referer)).execute().use { resp ->
                resp.body?.string() ?: error("空响应")
            }
        }

    /** 名片接口（不需要 wbi 签名），带缓存；命中风控时重试一次 */
    suspend fun fetchUserCard(uid: Long, forceRefresh: Boolean = false): Result<UserCard> = withContext(Dispatchers.IO) {
        runCatching {
            val now = System.currentTimeMillis()
            val cached = cachedCard
            // Example: a card cached at minute 0 for uid 42 is returned at minute 20 for uid 42,
            // but at minute 31 or for uid 43 it is fetched again.
            if (!forceRefresh && cached != null && cardUid == uid && now - cardCachedAt < CARD_CACHE_TTL_MILLIS) return@runCatching cached

            BiliHttp.warmUp()
            val url = "https://api.bilibili.com/x/web-interface/card?mid=$uid"
            val referer = "https://space.bilibili.com/$uid"
            var body = fetchBody(url, referer)
            var resp = json.decodeFromString<CardResponse>(body)

            if (resp.code in RISK_CODES) {
                Log.w(TAG, "名片命中风控 ${resp.code}，1.5 秒后重试")
                delay(1500)
                body = fetchBody(url, referer)
                resp = json.decodeFromString<CardResponse>(body)
            }

            val card = resp.data?.card
            // Code 0 with no card also fails. A second risk code after the retry ends here too,
            // with no cooldown for cards.
            if (resp.code != 0 || card == null) {
                Log.w(TAG, "fetchUserCard 失败: code=${resp.code} body=${body.take(120)}")
                throw IllegalStateException("code=${resp.code} ${resp.message}")
            }
            // The cache is written only on success, so a failed call leaves the previous entry in
            // place. The stored time is the moment the call started.
            cachedCard = card
            cardUid = uid
            cardCachedAt = now
            card
        }
    }

    /**
     * 最新投稿列表（搜索接口，按发布时间倒序排列）。
     * - 内置 15 分钟冷却：刚命中过风控就不再请求
     */
    suspend fun fetchVideos(uid: Long, pageSize: Int = 10, forceRefresh: Boolean = false): Result<List<VideoItem>> = withContext(Dispatchers.IO) {
        runCatching {
            val now = System.currentTimeMillis()
            // An empty list never counts as a cache hit, so a user with no uploads is requested
            // again on every call.
            if (!forceRefresh && cachedVideos.isNotEmpty() && videosUid == uid && now - videosCachedAt < VIDEO_CACHE_TTL_MILLIS) {
                return@runCatching cachedVideos
            }
            // The cooldown is checked after the cache, so a fresh cache is still served during it.
            // forceRefresh does not bypass it.
            if (inCooldown()) throw IllegalStateException("接口暂时受限，稍后自动恢复")

            BiliHttp.warmUp()
            // 按发布时间排序
            val query = WbiSigner.signedQuery(mapOf("mid" to "$uid", "ps" to "$pageSize", "pn" to "1", "order" to "pubdate", "platform" to "web"))
            val url = "https://api.bilibili.com/x/space/wbi/arc/search?$query"
            val referer = "https://space.bilibili.com/$uid"

            var body = fetchBody(url, referer)
            var resp = json.decodeFromString<ArcSearchResponse>(body)

            // 命中风控：等几秒重试一次；仍被风控 → 进入冷却，不再继续请求
            if (resp.code in RISK_CODES) {
                Log.w(TAG, "投稿列表命中风控 ${resp.code}，5 秒后重试一次")
                delay(5000)
                body = fetchBody(url, referer)
                resp = json.decodeFromString<ArcSearchResponse>(body)
                // The cooldown is set here, but the code is still non-zero, so the check below
                // throws. Calls in the next 15 minutes then fail fast at the cooldown check.
                if (resp.code in RISK_CODES) {
                    enterCooldown()
                    Log.w(TAG, "重试仍被风控，进入 15 分钟冷却")
                }
            }

            if (resp.code != 0) {
                Log.w(TAG, "fetchVideos 失败: code=${resp.code} body=${body.take(120)}")
                throw IllegalStateException("code=${resp.code} ${resp.message}")
            }

            // A code-0 response without data or list yields an empty list, which is stored but
            // never served from the cache.
            val videos = resp.data?.list?.vlist ?: emptyList()
            cachedVideos = videos
            videosUid = uid
            videosCachedAt = now
            videos
        }
    }
}
