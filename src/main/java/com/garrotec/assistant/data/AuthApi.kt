/*
 * Wraps a JSON-over-HTTP account service. Each public suspend function serializes a request with
 * kotlinx serialization, sends it through one shared OkHttpClient on the IO dispatcher, and
 * returns the decoded DTO inside a Result. Every public function goes through call, which reads
 * the base URL from ServerStore and, on a 401, tries refresh once before rerunning the block.
 * Tokens live in SessionStore: register and login save a session, refresh replaces the tokens, and
 * logout, account deletion or a failed refresh clear it.
 */
package com.garrotec.assistant.data

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 灵猿自有账号系统的客户端。
 *
 * 负责「注册、登录、刷新令牌、拉取用户、读写同步数据、登出、删除账号」。
 */
object AuthApi {

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack, and encodeDefaults makes
     * request bodies include properties that are left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val mediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client is shared by every request, including refresh, with an 8 second connect timeout
     * and a 12 second read timeout.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * A null field is written as an explicit JSON null under the library's default settings, not
     * dropped from the body.
     */
    @Serializable
    private data class UpdateMeRequest(val nickname: String?, val avatarUrl: String?)

    // ----------------------------- 公开接口 -----------------------------

    suspend fun sendCode(context: Context, phone: String): Result<SendCodeResponse> =
        call(context) { base ->
            json.decodeFromString<SendCodeResponse>(
                post("$base/auth/send-code", json.encodeToString(SendCodeRequest(phone)), token = null),
            )
        }

    /**
     * Register sends no token, because no session exists yet. The session is saved inside the
     * block, so it is stored before the Result is returned.
     */
    suspend fun register(
        context: Context,
        phone: String,
        code: String,
        nickname: String,
        appVersion: String,
    ): Result<AuthResponse> = call(context) { base ->
        json.decodeFromString<AuthResponse>(
            post(
                "$base/auth/register",
                json.encodeToString(
                    RegisterRequest(phone, code, nickname, SessionStore.deviceId(context), appVersion),
                ),
                token = null,
            ),
        ).also { saveSession(context, it) }
    }

    suspend fun login(
        context: Context,
        phone: String,
        code: String,
        appVersion: String,
    ): Result<AuthResponse> = call(context) { base ->
        json.decodeFromString<AuthResponse>(
            post(
                "$base/auth/login",
                json.encodeToString(LoginRequest(phone, code, SessionStore.deviceId(context), appVersion)),
                token = null,
            ),
        ).also { saveSession(context, it) }
    }

    /**
     * The token is read when the block runs, not when me is called, so a retry after refresh sends
     * the new access token.
     */
    suspend fun me(context: Context): Result<UserDto> = call(context) { base ->
        json.decodeFromString<UserDto>(get("$base/me", authenticated(context)))
    }

    suspend fun updateMe(context: Context, nickname: String?, avatarUrl: String?): Result<UserDto> =
        call(context) { base ->
            json.decodeFromString<UserDto>(
                patch(
                    "$base/me",
                    json.encodeToString(UpdateMeRequest(nickname, avatarUrl)),
                    authenticated(context),
                ),
            )
        }

    /**
     * Returns success(null) when the server reports not_found, so a missing payload is kept apart
     * from a failed request.
     */
    suspend fun syncGet(context: Context, key: String): Result<SyncPayloadDto?> = call(context) { base ->
        getNullable("$base/sync/$key", authenticated(context))?.let {
            // Only runs when a body came back; a missing payload skips decoding.
            json.decodeFromString<SyncPayloadDto>(it)
        }
    }

    /**
     * ifRevision and the device id go into the body as given; the server decides what a mismatch
     * means.
     */
    suspend fun syncPut(
        context: Context,
        key: String,
        payload: String,
        ifRevision: Long?,
    ): Result<SyncPayloadDto> = call(context) { base ->
        json.decodeFromString<SyncPayloadDto>(
            put(
                "$base/sync/$key",
                json.encodeToString(
                    SyncPutRequest(payload, ifRevision, SessionStore.deviceId(context)),
                ),
                authenticated(context),
            ),
        )
    }

    suspend fun logout(context: Context): Result<Unit> = call(context) { base ->
        postNoContent(
            "$base/auth/logout",
            json.encodeToString(LogoutRequest(SessionStore.deviceId(context))),
            authenticated(context),
        )
        // This only runs after the logout request succeeds. If the request throws, the local
        // session is kept.
        SessionStore.clear(context)
    }

    /** 删除账号。 */
    suspend fun deleteAccount(context: Context): Result<Unit> = call(context) { base ->
        delete("$base/auth/account", authenticated(context))
        // Like logout, the local session is cleared only after the server accepts the delete.
        SessionStore.clear(context)
    }

    // ----------------------------- 内部调用 -----------------------------

    private fun authenticated(context: Context): String? = SessionStore.load(context)?.accessToken

    /** 注册 / 登录成功后把用户与令牌存为本机会话。 */
    private fun saveSession(context: Context, r: AuthResponse) = SessionStore.save(
        context,
        Session(r.user.id, r.user.nickname, r.user.phoneMasked, r.user.avatarUrl, r.accessToken, r.refreshToken, SessionStore.deviceId(context)),
    )

    /**
     * The whole block is retried at most once. If the retry also gets a 401, that error is
     * returned with no second refresh.
     */
    private suspend fun <T> call(
        context: Context,
        block: suspend (base: String) -> T,
    ): Result<T> = withContext(Dispatchers.IO) {
        // The base URL is read once and reused for the retry.
        val base = ServerStore.baseUrl(context)
        try {
            Result.success(block(base))
        } catch (e: ApiException) {
            // Example: me gets a 401. Refresh stores new tokens, the block reruns, and
            // authenticated now reads the new access token. If refresh fails, the original 401
            // error is returned.
            if (e.code == UNAUTHORIZED_MARK && refresh(context)) {
                try {
                    Result.success(block(base))
                } catch (again: Exception) {
                    Result.failure(again)
                }
            } else {
                Result.failure(e)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 用刷新令牌换取新的访问令牌；失败则清掉本地会话。 */
    private fun refresh(context: Context): Boolean {
        // Refresh calls execute directly instead of going through call, so a 401 here cannot start
        // another refresh. It also sends no Authorization header.
        val session = SessionStore.load(context) ?: return false
        return try {
            val body = json.encodeToString(RefreshRequest(session.refreshToken, session.deviceId))
            val raw = execute(
                Request.Builder()
                    .url("${ServerStore.baseUrl(context)}/auth/refresh")
                    .post(body.toRequestBody(mediaType))
                    .build(),
            )
            val tokens = json.decodeFromString<TokenPair>(raw)
            SessionStore.updateTokens(context, tokens.accessToken, tokens.refreshToken)
            true
        } catch (e: Exception) {
            // Any failure, including a network error, clears the session and so signs the user
            // out.
            SessionStore.clear(context)
            false
        }
    }

    private fun get(url: String, token: String?): String =
        execute(Request.Builder().url(url).applyAuth(token).get().build())

    /** 服务端返回 not_found 时返回 null，其余错误照常抛出。 */
    private fun getNullable(url: String, token: String?): String? =
        try {
            get(url, token)
        } catch (e: ApiException) {
            // Only the exact error code not_found counts as missing; a plain 404 without that body
            // becomes http_404 and is thrown.
            if (e.code == "not_found") null else throw e
        }

    private fun post(url: String, body: String, token: String?): String =
        execute(Request.Builder().url(url).applyAuth(token).post(body.toRequestBody(mediaType)).build())

    private fun put(url: String, body: String, token: String?): String =
        execute(Request.Builder().url(url).applyAuth(token).put(body.toRequestBody(mediaType)).build())

    private fun patch(url: String, body: String, token: String?): String =
        execute(Request.Builder().url(url).applyAuth(token).patch(body.toRequestBody(mediaType)).build())

    private fun delete(url: String, token: String?) {
        execute(Request.Builder().url(url).applyAuth(token).delete().build())
    }

    private fun postNoContent(url: String, body: String, token: String?) {
        execute(Request.Builder().url(url).applyAuth(token).post(body.toRequestBody(mediaType)).build())
    }

    /**
     * A null or blank token adds no header, which is how the unauthenticated calls send none.
     */
    private fun Request.Builder.applyAuth(token: String?): Request.Builder =
        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") else this

    /**
     * The body is read in full before the status is checked, and use closes the response on every
     * path.
     */
    private fun execute(request: Request): String {
        client.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val detail = runCatching { json.decodeFromString<ErrorBody>(text) }.getOrNull()
                // Every 401 maps to the marker, whatever the body says, so call can tell when to
                // refresh.
                if (r.code == 401) throw ApiException(UNAUTHORIZED_MARK, detail?.message ?: "登录已过期")
                // Example: a 500 with an empty body fails to parse, so the code becomes http_500
                // and the message is the default request-failed text.
                val code = detail?.error.orEmpty().ifBlank { "http_${r.code}" }
                throw ApiException(code, detail?.message ?: "请求失败")
            }
            return text
        }
    }

    /** 标记 401 响应，供调用方识别需要刷新令牌的场景。 */
    private const val UNAUTHORIZED_MARK = "__unauthorized__"
}
