/*
 * Keeps a Supabase email session in a private SharedPreferences file and runs the auth REST calls
 * that fill or empty it. Sign-up, sign-in and token refresh all pass the server's JSON reply to
 * save, which stores the tokens, user id, email and an adjusted expiry, and keeps the earlier uid
 * when a different user logs in. ensureSession checks the stored expiry to decide whether the
 * access token can be used as is or must be refreshed first. claimGuestContent later uses the kept
 * uid to move rows to the current uid. The OkHttp calls block, so the suspend entry points switch
 * to Dispatchers.IO, and the server URL and anon key are read from SupabaseStore on every call.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supabase 身份。
 *
 * 本地保存 uid + access_token + refresh_token，走 REST 时带上
 * Authorization: Bearer access_token；支持邮箱注册 / 登录 / 退出，
 * 会话过期后用 refresh_token 换新。
 */
object SupabaseAuth {

    private const val PREFS = "supabase_auth"
    private const val KEY_UID = "uid"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    /**
     * Holds the moment the access token should be treated as expired, already moved one minute
     * earlier than the server's expiry by save.
     */
    private const val KEY_EXPIRES = "expires_at"   // epoch ms
    private const val KEY_PREV_UID = "prev_uid"   // 账号切换留证：切换前的 uid
    private const val KEY_EMAIL = "email"

    /**
     * Lenient parsing that skips unknown keys, so extra fields in auth replies do not make parsing
     * fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val mediaType = "application/json".toMediaType()
    /**
     * Built on first use and shared by every request in this object, with a 12 s connect timeout
     * and a 20 s read timeout.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing key and a stored empty string both come back as "", so callers only need to check
     * for blank.
     */
    fun uid(context: Context): String = prefs(context).getString(KEY_UID, "") ?: ""
    fun accessToken(context: Context): String = prefs(context).getString(KEY_ACCESS, "") ?: ""
    /**
     * Only checks for a uid, so a stored uid with no email still counts as having an account,
     * unlike isLoggedIn.
     */
    fun hasAccount(context: Context): Boolean = uid(context).isNotBlank()

    // ===== 邮箱账号层 =====
    /** 已绑定的邮箱；空串 = 还是匿名身份。 */
    fun email(context: Context): String = prefs(context).getString(KEY_EMAIL, "") ?: ""
    /** 是否未绑定"账号"（匿名）。 */
    fun isGuest(context: Context): Boolean = email(context).isBlank()

    /** 登录/注册拿到 token 后落库（保留账号切换前的 uid 留给数据迁移）。 */
    private fun save(context: Context, obj: JsonObject) {
        // Missing or null fields become "", and a missing expires_in falls back to 3600 seconds.
        val access = obj["access_token"]?.jsonPrimitive?.contentOrNull ?: ""
        val refresh = obj["refresh_token"]?.jsonPrimitive?.contentOrNull ?: ""
        val expiresIn = obj["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L
        val user = obj["user"] as? JsonObject
        val userUid = user?.get("id")?.jsonPrimitive?.contentOrNull ?: ""
        val userEmail = user?.get("email")?.jsonPrimitive?.contentOrNull ?: ""
        // uid(context) still returns the old value here because the edit below has not been
        // applied yet. Example: stored uid "a", reply user id "b" gives prev_uid "a". If the ids
        // match, the prev_uid already stored is kept. If the reply has no user id and a uid is
        // stored, prev_uid becomes that same uid, and claimGuestContent then stops at its
        // equal-uid check.
        val p = prefs(context)
        // 账号切换前记一笔：如果之前有别的 uid，登录成功后用 prev_uid 把内容归属迁移到新 uid
        val priorUid = if (!uid(context).isNullOrBlank() && uid(context) != userUid) uid(context) else p.getString(KEY_PREV_UID, "") ?: ""
        // A blank user id keeps the stored uid. Expiry example: expires_in 3600 saved at time T
        // gives T + 3,600,000 − 60,000, so the token is refreshed 59 minutes after it was saved.
        p.edit().putString(KEY_PREV_UID, priorUid)
            .putString(KEY_EMAIL, userEmail)
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putString(KEY_UID, userUid.ifBlank { uid(context) })
            .putLong(KEY_EXPIRES, System.currentTimeMillis() + expiresIn * 1000 - 60_000)
            .apply()
    }

    /** 已有 uid 且绑定了邮箱。 */
    fun isLoggedIn(context: Context): Boolean = uid(context).isNotBlank() && email(context).isNotBlank()

    /** 确保当前有可用 JWT；过期就 refresh。没配云库时返回 false。 */
    suspend fun ensureSession(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Without a configured server there is nothing to check, so no request is made.
        if (!SupabaseStore.isConfigured(context)) return@withContext false
        // A missing expiry reads as 0, which makes this check fail and sends control to the
        // refresh path even when a token is stored.
        if (accessToken(context).isNotBlank() && System.currentTimeMillis() < prefs(context).getLong(KEY_EXPIRES, 0)) {
            return@withContext true
        }
        // 若只是过期，用 refresh_token 刷新
        val refresh = prefs(context).getString(KEY_REFRESH, "") ?: ""
        // Refresh failure or no refresh token returns false but leaves the stored session in
        // place; only clear or signOut removes it.
        if (refresh.isNotBlank() && refreshToken(context, refresh)) return@withContext true
        return@withContext false
    }

    private fun base(context: Context): String = SupabaseStore.url(context)
    private fun apiKey(context: Context): String = SupabaseStore.anonKey(context)

    /**
     * runCatching turns network and parsing exceptions into false. A successful reply goes through
     * save, so it also updates uid, email and prev_uid, not only the tokens.
     */
    private fun refreshToken(context: Context, refresh: String): Boolean = runCatching {
        val body = """{"refresh_token":"$refresh"}"""
        val req = Request.Builder().url("${base(context)}/auth/v1/token?grant_type=refresh_token")
            .addHeader("apikey", apiKey(context))
            .addHeader("Content-Type", "application/json")
            .post(body.toRequestBody(mediaType)).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // On an HTTP error the body is logged, trimmed to its first 120 characters, and
            // nothing is saved.
            if (!resp.isSuccessful) { android.util.Log.w("SupabaseAuth", "刷新失败 ${resp.code}: ${text.take(120)}"); return@use false }
            save(context, json.parseToJsonElement(text).jsonObject)
            true
        }
    }.getOrElse { android.util.Log.w("SupabaseAuth", "刷新异常: ${it.message}"); false }

    /** 匿名注册（当前未被调用）。 */
    private fun signUpAnonymous(context: Context): Boolean = runCatching {
        val body = """{"data":{},"gotrue_meta_security":{}}"""
        val req = Request.Builder().url("${base(context)}/auth/v1/signup")
            .addHeader("apikey", apiKey(context))
            .addHeader("Content-Type", "application/json")
            .post(body.toRequestBody(mediaType)).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) { android.util.Log.w("SupabaseAuth", "匿名注册失败 ${resp.code}: ${text.take(160)}"); return@use false }
            save(context, json.parseToJsonElement(text).jsonObject)
            true
        }
    }.getOrElse { android.util.Log.w("SupabaseAuth", "匿名注册异常: ${it.message}"); false }

    /**
     * 取出账号切换前留下的 uid。
     * 用法：登录成功后调 [claimGuestContent] 把它名下的帖子/评论/消息归到当前 uid。
     */
    fun guestUid(context: Context): String = prefs(context).getString(KEY_PREV_UID, "") ?: ""

    /**
     * 把切换前 uid 名下的内容归在当前 uid（登录后调一次）。
     * 全部表都成功才返回 true。
     */
    suspend fun claimGuestContent(context: Context): Boolean = withContext(Dispatchers.IO) {
        // Returns false without any request when either uid is blank or both are equal, so a
        // repeat login as the same user does nothing here.
        val prevUid = guestUid(context)
        val currentUid = uid(context)
        if (prevUid.isBlank() || currentUid.isBlank() || prevUid == currentUid) return@withContext false
        // 把 posts/comments/messages 中 author_uid=prev 的全改成 new；是否放行由服务器端决定。
        val base = base(context); val key = apiKey(context)
        // Uses the anon key as the bearer when no access token is stored.
        val anyJwt = accessToken(context).ifBlank { key }
        var ok = true
        // Each table is patched even after an earlier table fails, so a false result can still
        // mean some tables were changed.
        listOf("posts", "comments", "messages").forEach { table ->
            val patch = """{"author_uid":"$currentUid"}"""
            val req = Request.Builder().url("$base/rest/v1/$table?author_uid=eq.$prevUid")
                .addHeader("apikey", key)
                .addHeader("Authorization", "Bearer $anyJwt")
                .addHeader("Content-Type", "application/json")
                .addHeader("Prefer", "return=minimal")
                .patch(patch.toRequestBody(mediaType)).build()
            // A non-2xx status and a thrown exception both mark the whole claim as failed.
            runCatching { client.newCall(req).execute().use { if (!it.isSuccessful) ok = false } }.onFailure { ok = false }
        }
        ok
    }

    fun clear(context: Context) {
        // Removes every key in the file, including prev_uid and email, so a later
        // claimGuestContent has nothing to claim.
        prefs(context).edit().clear().apply()
    }

    /** 短 uid（前 8 位，大写）。 */
    fun shortUid(context: Context): String = uid(context).let { if (it.length >= 8) it.take(8).uppercase() else it }

    /** 注册：邮箱+密码。要求 Supabase 关闭邮箱确认（即时登录）。返回展示用邮箱。 */
    suspend fun signUpWithEmail(context: Context, email: String, password: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The body is built as a JsonObject, so quotes in the email or password are escaped by
            // the serializer.
            val body = JsonObject(mapOf("email" to JsonPrimitive(email), "password" to JsonPrimitive(password))).toString()
            val req = Request.Builder().url("${base(context)}/auth/v1/signup")
                .addHeader("apikey", apiKey(context))
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(mediaType)).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorText(text, resp.code))
                val obj = json.parseToJsonElement(text).jsonObject
                // A successful sign-up whose reply has no access_token becomes a failed Result and
                // stores nothing.
                if (obj["access_token"] == null) error("已注册，但需要先点邮箱里的确认链接（可在 Supabase 关闭邮箱确认）")
                save(context, obj)
                AuthEvents.bump()
                // The value returned is the email read back from storage after save, not the email
                // that was passed in.
                email(context)
            }
        }
    }

    /** 登录：邮箱+密码 → 拿会话。 */
    suspend fun signInWithEmail(context: Context, email: String, password: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JsonObject(mapOf("email" to JsonPrimitive(email), "password" to JsonPrimitive(password))).toString()
            val req = Request.Builder().url("${base(context)}/auth/v1/token?grant_type=password")
                .addHeader("apikey", apiKey(context))
                .addHeader("Content-Type", "application/json")
                .post(body.toRequestBody(mediaType)).build()
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) error(errorText(text, resp.code))
                // Any failure, whether an HTTP error, a network error or bad JSON, ends up in the
                // Result's failure through runCatching.
                save(context, json.parseToJsonElement(text).jsonObject)
                AuthEvents.bump()
                email(context)
            }
        }
    }

    /** 退出：清本机登录态。 */
    suspend fun signOut(context: Context): Unit = withContext(Dispatchers.IO) {
        // 尽力通知服务端吊销，失败也无妨
        val token = accessToken(context)
        // Logout errors are swallowed by runCatching, so the local clear below always runs.
        if (token.isNotBlank()) runCatching {
            val req = Request.Builder().url("${base(context)}/auth/v1/logout")
                .addHeader("apikey", apiKey(context))
                .addHeader("Authorization", "Bearer $token")
                .post("{}".toRequestBody(mediaType)).build()
            // The response is closed right away because only the request's effect on the server
            // matters.
            client.newCall(req).execute().close()
        }
        clear(context)
        AuthEvents.bump()
    }

    private fun errorText(body: String, code: Int): String {
        // Takes the server's "msg" field first, then "message". For example, a body of
        // {"msg":"Invalid login credentials"} returns that text.
        val msg = Regex("\"msg\":\"([^\"]+)\"").find(body)?.groupValues?.getOrNull(1)
            ?: Regex("\"message\":\"([^\"]+)\"").find(body)?.groupValues?.getOrNull(1)
        // Only when neither field is found is the text picked by status code, for example 422
        // gives the email or password-length hint.
        return msg ?: when (code) {
            400 -> "邮箱或密码不正确"
            422 -> "邮箱格式不对，或密码太短（至少 6 位）"
            else -> "请求失败（HTTP $code）"
        }
    }
}
