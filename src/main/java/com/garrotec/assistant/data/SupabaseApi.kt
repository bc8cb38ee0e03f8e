/*
 * Reads and writes forum posts, comments, likes, user profiles and chat messages on a Supabase
 * PostgREST backend, using plain OkHttp calls. Every public call is a suspend function that
 * switches to Dispatchers.IO and goes through the blocking request helper. That helper reads the
 * saved URL and anon key from SupabaseStore, takes the bearer token from SupabaseAuth, and returns
 * an (ok, body text) pair instead of throwing. Read methods parse the JSON array reply by hand
 * into ForumPost, ForumComment or ChatMessage objects and fall back to empty results on any
 * failure; write methods return only the ok flag. Inserts send author_uid first and retry without
 * it only when the error reply names that column, and for posts the outcome is cached in
 * authorIdSupported for the rest of the process.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.util.Log
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 极简 Supabase PostgREST 客户端——直接用 OkHttp 调 REST API，不依赖 supabase-kt SDK。
 *
 * 请求头：apikey + Authorization: Bearer(有登录取 access_token，否则用 anon key)。
 * 所有方法挂起、失败返回空/false。
 */
object SupabaseApi {

    /**
     * Both values are in seconds; READ_TIMEOUT also serves as the write timeout.
     */
    private const val CONNECT_TIMEOUT = 10L
    private const val READ_TIMEOUT = 20L
    private const val TAG = "SupabaseApi"
    /**
     * The methods here only call parseToJsonElement and read fields by hand, so the lenient
     * settings matter mostly to other callers of this public instance.
     */
    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Built on the first request and then shared by every call, so all requests reuse one OkHttp
     * connection pool.
     */
    private val client by lazy {
        // 放大超时 + 允许连接失败后重试
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** 底层请求。返回 (ok, bodyText) */
    private fun request(
        context: Context, pathAndQuery: String,
        method: String = "GET", body: String? = null,
        prefer: String? = null,
    ): Pair<Boolean, String> {
        // Settings are read again on each call, so a newly saved URL or key takes effect on the
        // next request. If either one is blank, the helper returns false with a plain message that
        // is not JSON, and no network call is made.
        val url = SupabaseStore.url(context)
        val key = SupabaseStore.anonKey(context)
        if (url.isBlank() || key.isBlank()) return false to "未配置 Supabase"
        // With no signed-in session the access token is blank, and the anon key is sent as the
        // bearer token instead.
        val jwt = SupabaseAuth.accessToken(context).ifBlank { key }
        // pathAndQuery is appended after /rest/v1/, so it carries the table or rpc name plus a
        // query string that the caller has already encoded.
        val b = Request.Builder()
            .url("$url/rest/v1/$pathAndQuery")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $jwt")
            .addHeader("Content-Type", "application/json")
        // Callers pass return=minimal for writes whose reply body they ignore, and
        // return=representation for the like RPC.
        if (prefer != null) b.addHeader("Prefer", prefer)
        // Any other method string, including the default, becomes a GET; POST and PATCH send "{}"
        // when no body is given.
        when (method) {
            "POST" -> b.post((body ?: "{}").toRequestBody(mediaType))
            "PATCH" -> b.patch((body ?: "{}").toRequestBody(mediaType))
            "DELETE" -> b.delete()
            else -> b.get()
        }
        // Timeouts, DNS failures and other exceptions become (false, message), so no exception
        // escapes this helper.
        return runCatching {
            client.newCall(b.build()).execute().use { resp ->
                val txt = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) Log.w(TAG, "$method $pathAndQuery -> ${resp.code} $txt")
                resp.isSuccessful to txt
            }
        }.getOrElse {
            Log.w(TAG, "$method $pathAndQuery 失败: ${it.message}")
            false to (it.message ?: "网络错误")
        }
    }

    /**
     * Initialised together with the object, before any method can run, even though it is declared
     * after request.
     */
    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * 连接测试：用给定地址+key（可未保存）尝试读 posts 表 1 条。
     * 返回 Result.success(说明) 即连接成功，failure(错误) 即失败。
     */
    suspend fun test(context: Context, url: String, anonKey: String): Result<String> =
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            runCatching {
                val base = url.trim().trimEnd('/').removeSuffix("/rest/v1")
                val req = Request.Builder()
                    .url("$base/rest/v1/posts?select=id&limit=1")
                    .addHeader("apikey", anonKey.trim())
                    .addHeader("Authorization", "Bearer ${anonKey.trim()}")
                    .get().build()
                client.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string().orEmpty()
                    // A non-2xx status becomes Result.failure carrying at most 160 characters of
                    // the reply.
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}：${txt.take(160)}")
                    // A 2xx reply that is not a JSON array still counts as success, but with a
                    // different message.
                    if (txt.trim().startsWith("[")) "连接成功，posts 表可访问" else "返回格式异常"
                }
            }
        }

    /**
     * str gives null for a missing key, a JSON null or a nested object; int gives 0 in those cases
     * and for non-integer text.
     */
    private fun str(obj: JsonObject, k: String) = (obj[k] as? JsonPrimitive)?.contentOrNull
    private fun int(obj: JsonObject, k: String) = (obj[k] as? JsonPrimitive)?.intOrNull ?: 0
    /**
     * A null or unparseable timestamp maps to the current time, so such a row looks as if it had
     * just been created.
     */
    private fun isoToMillis(s: String?): Long =
        runCatching { OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant().toEpochMilli() }
            .getOrDefault(System.currentTimeMillis())

    /** 最新帖子在前 */
    suspend fun listPosts(context: Context): List<ForumPost> = withContext(Dispatchers.IO) {
        // comments(*) embeds each post's comment rows in the reply; at most the 200 newest posts
        // are fetched.
        val (ok, txt) = request(context, "posts?select=*,comments(*)&order=created_at.desc&limit=200")
        if (!ok) return@withContext emptyList()
        runCatching {
            // Rows without an id are dropped; a parse failure of the whole reply is logged and
            // yields an empty list.
            json.parseToJsonElement(txt).jsonArray.mapNotNull { el ->
                val o = el.jsonObject
                val id = str(o, "id") ?: return@mapNotNull null
                val comments = (o["comments"] as? JsonArray)?.mapNotNull { c ->
                    val co = c as? JsonObject ?: return@mapNotNull null
                    // Missing comment fields become empty strings rather than dropping the
                    // comment.
                    ForumComment(str(co, "id") ?: "", str(co, "author") ?: "", str(co, "body") ?: "",
                        isoToMillis(str(co, "created_at")))
                }.orEmpty()
                // featured is true only when the field's text is "true", which covers a JSON
                // boolean true; comments are sorted oldest first by parsed time.
                ForumPost(
                    id = id, title = str(o, "title") ?: "", body = str(o, "body") ?: "",
                    author = str(o, "author") ?: "", authorUid = str(o, "author_uid") ?: "",
                    region = str(o, "region") ?: "", createdAt = isoToMillis(str(o, "created_at")),
                    likes = int(o, "likes"), featured = str(o, "featured") == "true", comments = comments.sortedBy { it.createdAt },
                )
            }
        }.getOrElse { Log.w(TAG, "解析帖子失败: ${it.message}"); emptyList() }
    }

    // posts.author_uid 列是否存在（首次发帖探测；缺列时降级不带，避免持续失败）
    private var authorIdSupported: Boolean? = null

    /** 插入失败的回复是否在说缺 author_uid 列（PostgREST 的缺列错误会点出列名） */
    private fun lacksAuthorUid(reply: String) = reply.contains("author_uid")

    suspend fun addPost(context: Context, title: String, body: String, author: String, region: String): Boolean =
        withContext(Dispatchers.IO) {
            // When the user is not signed in, the uid is blank and author_uid is left out even
            // from the withUid payload.
            fun payload(withUid: Boolean): String =
                buildJsonObject {
                    put("title", title); put("body", body); put("author", author); put("region", region)
                    if (withUid) SupabaseAuth.uid(context).takeIf { it.isNotBlank() }?.let { put("author_uid", it) }
                }.toString()
            // Null (never tried) and true both try the author_uid payload first. Only a reply that
            // names the missing author_uid column sets the flag to false, so later posts in this
            // process skip author_uid; any other failure fails this post.
            if (authorIdSupported != false) {
                val (ok, txt) = request(context, "posts", "POST", payload(true), "return=minimal")
                if (ok) { authorIdSupported = true; return@withContext true }
                if (!lacksAuthorUid(txt)) return@withContext false
                authorIdSupported = false
                Log.w(TAG, "带 author_id 插入失败，改用兼容模式（请在 Supabase 添加该字段）")
            }
            // Reached when the flag was already false or when the first attempt failed for the
            // author_uid column; the result is this request's ok flag.
            request(context, "posts", "POST", payload(false),
                "return=minimal").first
        }

    /**
     * Only the HTTP success flag is returned, so a filter that matches no row still reports true
     * whenever the server answers 2xx.
     */
    suspend fun deletePost(context: Context, id: String): Boolean =
        withContext(Dispatchers.IO) { request(context, "posts?id=eq.$id", "DELETE").first }

    /** 点赞/取消：调用 toggle_like RPC，返回最新赞数；失败返回 null */
    suspend fun toggleLike(context: Context, postId: String): Int? = withContext(Dispatchers.IO) {
        // p_post is the RPC's argument name; the RPC's own reply body is discarded.
        val payload = buildJsonObject { put("p_post", postId) }.toString()
        val (ok, _) = request(context, "rpc/toggle_like", "POST", payload, "return=representation")
        if (!ok) return@withContext null
        // RPC 成功后重新读取该帖最新赞数
        val (ok2, body) = request(context, "posts?select=likes&id=eq.$postId")
        // The count comes from a second round trip, and null is returned if that read fails, finds
        // no row, or the likes text is not an integer.
        if (!ok2) return@withContext null
        runCatching {
            json.parseToJsonElement(body).jsonArray.firstOrNull()?.jsonObject?.get("likes")?.jsonPrimitive?.content?.toIntOrNull()
        }.getOrNull()
    }

    /** 我已点赞的帖子 id 集合（likes 表按 uid 读） */
    suspend fun likedPostIds(context: Context): Set<String> = withContext(Dispatchers.IO) {
        // A blank uid means no signed-in user, so an empty set is returned without a request.
        val uid = SupabaseAuth.uid(context)
        if (uid.isBlank()) return@withContext emptySet()
        // At most 500 liked ids are read.
        val (ok, body) = request(context, "likes?select=post_id&uid=eq.$uid&limit=500")
        if (!ok) return@withContext emptySet()
        runCatching {
            // Non-object elements and rows with a null post_id are skipped, and duplicates
            // collapse in the set.
            json.parseToJsonElement(body).jsonArray.mapNotNull { (it as? JsonObject)?.get("post_id")?.jsonPrimitive?.contentOrNull }.toSet()
        }.getOrElse { emptySet() }
    }

    /** 全网搜索帖子：标题/正文/作者 ilike 匹配，使用 PostgREST or 过滤 */
    suspend fun searchPosts(context: Context, query: String, limit: Int = 20): List<ForumPost> =
        withContext(Dispatchers.IO) {
            // The % wildcards make ilike match anywhere in the field. The value is double-quoted
            // (with " and \ escaped) so commas and parentheses stay inside the or filter. After
            // encoding, "ab" becomes "%22%25ab%25%22" in the URL.
            val pat = java.net.URLEncoder.encode("\"%" + query.replace("\\", "\\\\").replace("\"", "\\\"") + "%\"", "UTF-8")
            // A row matches when the title, body or author contains the query, case-insensitively;
            // results come newest first, capped by limit.
            val (ok, txt) = request(context,
                "posts?select=*,comments(*)&or=(title.ilike.$pat,body.ilike.$pat,author.ilike.$pat)&order=created_at.desc&limit=$limit")
            if (!ok) return@withContext emptyList()
            runCatching {
                // The mapping is the same as in listPosts, but parse failures here return an empty
                // list without logging.
                json.parseToJsonElement(txt).jsonArray.mapNotNull { el ->
                    val o = el.jsonObject
                    val id = str(o, "id") ?: return@mapNotNull null
                    val comments = (o["comments"] as? JsonArray)?.mapNotNull { c ->
                        val co = c as? JsonObject ?: return@mapNotNull null
                        ForumComment(str(co, "id") ?: "", str(co, "author") ?: "", str(co, "body") ?: "",
                            isoToMillis(str(co, "created_at")))
                    }.orEmpty()
                    ForumPost(
                        id = id, title = str(o, "title") ?: "", body = str(o, "body") ?: "",
                        author = str(o, "author") ?: "", authorUid = str(o, "author_uid") ?: "",
                        region = str(o, "region") ?: "", createdAt = isoToMillis(str(o, "created_at")),
                        likes = int(o, "likes"), featured = str(o, "featured") == "true", comments = comments.sortedBy { it.createdAt },
                    )
                }
            }.getOrElse { emptyList() }
        }

    /** 按昵称模糊搜用户（profiles 表），返回 (昵称, uid) */
    suspend fun searchUsers(context: Context, query: String, limit: Int = 10): List<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            // Unlike searchPosts, the value is not quoted: "ab" is sent as "%25ab%25".
            val pat = java.net.URLEncoder.encode("%$query%", "UTF-8")
            val (ok, txt) = request(context, "profiles?select=uid,nickname&nickname=ilike.$pat&limit=$limit")
            if (!ok) return@withContext emptyList()
            runCatching {
                json.parseToJsonElement(txt).jsonArray.mapNotNull { el ->
                    val o = el.jsonObject
                    val nick = o["nickname"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    val uid = o["uid"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    // Profiles with a blank nickname are skipped; the uid may still be an empty
                    // string.
                    if (nick.isBlank()) null else nick to uid
                }
            }.getOrElse { emptyList() }
        }

    /**
     * Overwrites the stored count directly, unlike toggleLike, which goes through the RPC.
     */
    suspend fun setLikes(context: Context, id: String, likes: Int): Boolean = withContext(Dispatchers.IO) {
        val payload = buildJsonObject { put("likes", likes) }.toString()
        request(context, "posts?id=eq.$id", "PATCH", payload, "return=minimal").first
    }

    /** 加精/取消加精 */
    suspend fun setFeatured(context: Context, id: String, featured: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Writes a JSON boolean, which listPosts reads back through its "true" check.
        val payload = buildJsonObject { put("featured", featured) }.toString()
        request(context, "posts?id=eq.$id", "PATCH", payload, "return=minimal").first
    }

    /** 新增评论；先带 author_uid，失败回退不带 */
    suspend fun addComment(context: Context, postId: String, author: String, body: String): Boolean =
        withContext(Dispatchers.IO) {
            // withUid holds the first attempt's ok flag; the first payload includes author_uid
            // only when a uid is present.
            val (withUid, txt) = request(context, "comments", "POST",
                buildJsonObject { put("post_id", postId); put("author", author); put("body", body)
                    SupabaseAuth.uid(context).takeIf { it.isNotBlank() }?.let { put("author_uid", it) } }.toString(),
                "return=minimal")
            // Only a reply naming the missing author_uid column triggers the retry without it.
            if (withUid || !lacksAuthorUid(txt)) return@withContext withUid
            // Sent only after a failed first insert whose reply names author_uid; its flag is the
            // final result.
            request(context, "comments", "POST",
                buildJsonObject { put("post_id", postId); put("author", author); put("body", body) }.toString(),
                "return=minimal").first
        }

    /** 按房间拉聊天记录（时间正序） */
    suspend fun listMessages(context: Context, room: String): List<ChatMessage> = withContext(Dispatchers.IO) {
        // The room is URL-encoded, so spaces or & stay inside the one eq filter value; messages
        // come oldest first, at most 200.
        val r = java.net.URLEncoder.encode(room, "UTF-8")
        val (ok, txt) = request(context, "messages?room=eq.$r&select=*&order=created_at.asc&limit=200")
        if (!ok) return@withContext emptyList()
        runCatching {
            json.parseToJsonElement(txt).jsonArray.mapNotNull { el ->
                val o = el.jsonObject
                val id = str(o, "id") ?: return@mapNotNull null
                // The positional false fills ChatMessage's sixth parameter, and a missing media
                // field becomes an empty string.
                ChatMessage(id = id, room = str(o, "room") ?: "", author = str(o, "author") ?: "",
                    text = str(o, "text") ?: "", time = isoToMillis(str(o, "created_at")), false,
                    media = str(o, "media") ?: "")
            }
        }.getOrElse { emptyList() }
    }

    /** 发消息；先带 author_uid，失败回退不带 */
    suspend fun sendMessage(context: Context, room: String, author: String, text: String, media: String = ""): Boolean =
        withContext(Dispatchers.IO) {
            // The payload without author_uid is only sent if the first insert fails for the missing
            // author_uid column.
            request(context, "messages", "POST",
                buildJsonObject { put("room", room); put("author", author); put("text", text); put("media", media)
                    // && binds tighter than ||, so the result is true if the first insert
                    // succeeds, the retry's flag when the failure names author_uid, and false for
                    // any other failure.
                    SupabaseAuth.uid(context).takeIf { it.isNotBlank() }?.let { put("author_uid", it) } }.toString(),
                "return=minimal").let { (ok, txt) -> ok || lacksAuthorUid(txt) && request(context, "messages", "POST",
                    buildJsonObject { put("room", room); put("author", author); put("text", text); put("media", media) }.toString(),
                    "return=minimal").first }
        }
}
