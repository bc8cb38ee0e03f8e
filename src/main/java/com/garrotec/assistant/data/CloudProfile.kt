/*
 * Keeps the signed-in user's profile data in a Supabase PostgREST backend: nickname lookup,
 * creation and renaming, an admin flag, feedback and post reports. Every call builds its URL from
 * SupabaseStore.url and sends two headers: the anon key as apikey, and a bearer that is the user's
 * access token, or the anon key when that token is blank. Writes go through request, which keeps
 * only the success flag and the status code. Reads build their own GET and parse the JSON array
 * the server returns. refreshAdmin caches the admin result in SharedPreferences, so isAdmin
 * reflects only the last refresh.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * 我的资料 —— 昵称、管理员、反馈、举报。
 *
 * 读写走 PostgREST；管理员权限由后台表 admins 里是否有本机 uid 决定。
 */
object CloudProfile {

    /**
     * Lenient parsing that ignores unknown keys, so extra columns in a row don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val mediaType = "application/json".toMediaType()
    /**
     * One client is built on first use and shared by every call here; execute blocks, which is why
     * each public call switches to Dispatchers.IO.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    }

    private const val PREFS = "cloud_profile"
    private const val KEY_ADMIN = "is_admin"
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * First is the apikey header value, second the bearer token; with no access token both are the
     * anon key, so the request goes out as anonymous.
     */
    private fun headers(context: Context): Pair<String, String> {
        val anon = SupabaseStore.anonKey(context)
        val bearer = SupabaseAuth.accessToken(context).ifBlank { anon }
        return anon to bearer
    }

    /** 发一条 PostgREST 请求，返回成败和 HTTP 状态码（出错时为 false 和 -1）。 */
    private fun request(context: Context, path: String, method: String = "GET", body: String? = null, prefer: String? = null): Pair<Boolean, Int> =
        runCatching {
            val (anon, bearer) = headers(context)
            val builder = Request.Builder()
                .url("${SupabaseStore.url(context)}/rest/v1/$path")
                .addHeader("apikey", anon)
                .addHeader("Authorization", "Bearer $bearer")
                .addHeader("Content-Type", "application/json")
            if (prefer != null) builder.addHeader("Prefer", prefer)
            // Any method other than POST or PATCH becomes a GET; a null body is sent as "{}".
            when (method) {
                "POST" -> builder.post((body ?: "{}").toRequestBody(mediaType))
                "PATCH" -> builder.patch((body ?: "{}").toRequestBody(mediaType))
                else -> builder.get()
            }
            // use closes the response and its body is discarded; any exception thrown in this
            // block, including one while building the request, is logged and yields false to -1.
            client.newCall(builder.build()).execute().use { it.isSuccessful to it.code }
        }.onFailure { Log.w(TAG, "请求失败 ${it.message}") }.getOrDefault(false to -1)

    // ---------------- 昵称 ----------------

    /** 这个昵称有没有被【别人】用了（用来给重名的人自动补个后缀）。 */
    suspend fun isNicknameTaken(context: Context, name: String, myUid: String): Boolean = withContext(Dispatchers.IO) {
        val (anon, bearer) = headers(context)
        // Encoding keeps characters such as spaces or & in the nickname from breaking the eq
        // filter.
        val encoded = java.net.URLEncoder.encode(name, "UTF-8")
        val req = Request.Builder()
            .url("${SupabaseStore.url(context)}/rest/v1/profiles?select=uid&nickname=eq.$encoded")
            .addHeader("apikey", anon).addHeader("Authorization", "Bearer $bearer").get().build()
        runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use false
                json.parseToJsonElement(resp.body?.string().orEmpty()).jsonArray
                    .any {
                        // The caller's own row is skipped, so keeping one's current name is never
                        // reported as taken.
                        val u = (it as? JsonObject)?.get("uid")?.jsonPrimitive?.contentOrNull
                        u != null && u != myUid
                    }
            }
        }.getOrDefault(false)
    }

    /** 确保本机在 profiles 里有个昵称；重名就自动补个后缀；返回最终昵称。 */
    suspend fun ensure(context: Context, desiredNickname: String): String = withContext(Dispatchers.IO) {
        val uid = SupabaseAuth.uid(context)
        if (uid.isBlank()) return@withContext desiredNickname
        // An existing nickname wins over desiredNickname, so a uid that already has a row gets no
        // new insert.
        val existing = nicknameOf(context, uid)
        if (existing != null) return@withContext existing
        // Example: a blank desired name with uid "ab12cd..." gives "鸟蛋ab12"; if another uid holds
        // that, it becomes "鸟蛋ab12ab1". Only one suffix is tried.
        var finalName = desiredNickname.ifBlank { "鸟蛋" + uid.take(4) }
        if (isNicknameTaken(context, finalName, uid)) finalName = finalName + uid.take(3)
        val body = buildJsonObject { put("uid", uid); put("nickname", finalName) }.toString()
        // The insert's outcome is not checked; finalName is returned whether or not it was stored.
        request(context, "profiles", "POST", body, "return=minimal")
        finalName
    }

    suspend fun nicknameOf(context: Context, uid: String): String? = withContext(Dispatchers.IO) {
        val (anon, bearer) = headers(context)
        val req = Request.Builder()
            .url("${SupabaseStore.url(context)}/rest/v1/profiles?select=nickname&uid=eq.$uid")
            .addHeader("apikey", anon).addHeader("Authorization", "Bearer $bearer").get().build()
        runCatching {
            // There is no status check; a body that is not a JSON array throws and becomes null,
            // the same as when no row exists.
            client.newCall(req).execute().use { resp ->
                json.parseToJsonElement(resp.body?.string().orEmpty()).jsonArray.firstOrNull()
                    ?.let { it.jsonObject["nickname"]?.jsonPrimitive }?.contentOrNull
            }
        }.getOrNull()
    }

    /**
     * 改昵称。返回 null 表示成功；返回一句中文表示失败（未登录 / 重名 / 太长 / 空 / 保存失败），方便界面直接显示。
     */
    suspend fun rename(context: Context, newName: String): String? = withContext(Dispatchers.IO) {
        val uid = SupabaseAuth.uid(context)
        if (uid.isBlank()) return@withContext "请先登录"
        val name = newName.trim()
        if (name.isBlank()) return@withContext "昵称不能为空"
        // The limit counts UTF-16 chars of the trimmed name.
        if (name.length > 16) return@withContext "昵称最多 16 个字"
        if (isNicknameTaken(context, name, uid)) return@withContext "这个昵称已经有人用了"
        val body = buildJsonObject { put("nickname", name) }.toString()
        val (ok, code) = request(context, "profiles?uid=eq.$uid", "PATCH", body, "return=minimal")
        // A 409 from the server shows the same text as the local duplicate check; a code of -1
        // means the request itself failed.
        if (ok) null else if (code == 409) "这个昵称已经有人用了" else "保存失败（HTTP $code），请重试"
    }

    // ---------------- 管理员 ----------------

    suspend fun refreshAdmin(context: Context): Boolean = withContext(Dispatchers.IO) {
        val uid = SupabaseAuth.uid(context)
        if (uid.isBlank()) return@withContext false
        val (anon, bearer) = headers(context)
        val req = Request.Builder()
            .url("${SupabaseStore.url(context)}/rest/v1/admins?select=uid&uid=eq.$uid")
            .addHeader("apikey", anon).addHeader("Authorization", "Bearer $bearer").get().build()
        val isAdmin = runCatching {
            // Admin means the admins table returned at least one row for this uid; any error
            // counts as not admin.
            client.newCall(req).execute().use { resp -> resp.isSuccessful && json.parseToJsonElement(resp.body?.string().orEmpty()).jsonArray.isNotEmpty() }
        }.getOrDefault(false)
        // The result, true or false, overwrites the cached flag that isAdmin reads.
        prefs(context).edit().putBoolean(KEY_ADMIN, isAdmin).apply()
        isAdmin
    }

    /**
     * Reads only the cache: false until refreshAdmin has stored true, and it keeps its last value
     * while offline.
     */
    fun isAdmin(context: Context): Boolean = prefs(context).getBoolean(KEY_ADMIN, false)

    // ---------------- 反馈 ----------------

    suspend fun sendFeedback(context: Context, text: String): Boolean = withContext(Dispatchers.IO) {
        val uid = SupabaseAuth.uid(context)
        // Feedback works signed out: the uid field is left out when no uid is present.
        val body = buildJsonObject { if (uid.isNotBlank()) put("uid", uid); put("text", text) }.toString()
        // Callers get only the success flag; the status code is dropped.
        request(context, "feedback", "POST", body, "return=minimal").first
    }

    // ---------------- 举报 ----------------

    suspend fun report(context: Context, postId: String, reason: String): Boolean = withContext(Dispatchers.IO) {
        val body = buildJsonObject {
            // Unlike feedback, reporter_uid is always sent, even as a blank string.
            put("post_id", postId); put("reporter_uid", SupabaseAuth.uid(context)); put("reason", reason)
        }.toString()
        request(context, "reports", "POST", body, "return=minimal").first
    }

    private const val TAG = "CloudProfile"
}
