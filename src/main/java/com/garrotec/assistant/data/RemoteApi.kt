/*
 * Sends HTTP requests from the app to the configured server through one shared, lazily built
 * OkHttp client. Relative paths are joined onto ServerStore's base address, and the bearer token
 * is attached only when the final address lies under that base. getRaw and postJson run blocking
 * calls on the IO dispatcher, log any failure, and return exceptions or non-2xx statuses as
 * Result.failure. ping probes /api/ping, times the attempt and turns the outcome into a
 * ServerStatus with a readable hint; serverVersion reuses getRaw.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 安卓端统一的网络入口：自动拼服务器地址、自动带访问令牌。
 *
 * getRaw / postJson 的返回值用 Result 包，不抛异常。
 */
object RemoteApi {
    private const val TAG = "RemoteApi"

    /**
     * Both values are in seconds; the write timeout also uses READ_TIMEOUT.
     */
    private const val CONNECT_TIMEOUT = 8L
    private const val READ_TIMEOUT = 12L

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Built on first use and shared by every request, so all calls reuse one connection pool.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // 去掉地址末尾和路径开头多余的斜杠后再拼接。
    private fun url(base: String, path: String): String =
        base.trimEnd('/') + "/" + path.trimStart('/')

    private fun builder(context: Context, full: String): Request.Builder {
        val b = Request.Builder().url(full)
        val token = ServerStore.token(context)
        // 令牌只发给设置里的服务器，getRaw 给的外部绝对地址不带
        if (token.isNotBlank() && full.startsWith(url(ServerStore.baseUrl(context), "")))
            b.header("Authorization", "Bearer $token")
        b.header("Accept", "application/json")
        b.header("User-Agent", "")
        return b
    }

    /** GET，返回响应正文（失败返回 Result.failure，不抛）。 */
    suspend fun getRaw(context: Context, path: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Any path starting with "http", including "https", is used unchanged as an
                // absolute address instead of being joined to the base.
                val url = if (path.startsWith("http")) path else url(ServerStore.baseUrl(context), path)
                client.newCall(builder(context, url).get().build()).execute().use { r ->
                    val body = r.body?.string() ?: ""
                    // The body is read before the status check. error throws
                    // IllegalStateException, which runCatching turns into Result.failure, so only
                    // "HTTP <code>" reaches the caller.
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    body
                }
            }.onFailure { Log.w(TAG, "GET $path${it.message}") }
        }

    /** POST JSON，返回响应正文。 */
    suspend fun postJson(context: Context, path: String, payload: String): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                val url = url(ServerStore.baseUrl(context), path)
                val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
                client.newCall(builder(context, url).post(body).build()).execute().use { r ->
                    val text = r.body?.string() ?: ""
                    // Unlike getRaw, the failure message here also carries the response text.
                    if (!r.isSuccessful) error("HTTP ${r.code} $text")
                    text
                }
            }.onFailure { Log.w(TAG, "POST $path${it.message}") }
        }

    /**
     * 探测电脑是否能从手机这里连上。
     * 同时区分：连通但没有接口、令牌错、证书不受信等，给出可读的反馈。
     */
    suspend fun ping(context: Context): ServerStatus = withContext(Dispatchers.IO) {
        val base = ServerStore.baseUrl(context)
        // Wall-clock time is measured around the whole attempt, so latencyMs is filled in for
        // failures such as timeouts too.
        val t0 = System.currentTimeMillis()
        val https = base.startsWith("https://")
        val result = runCatching {
            client.newCall(builder(context, url(base, "/api/ping")).get().build())
                .execute().use { r ->
                    val text = r.body?.string() ?: ""
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    text
                }
        }
        val ms = System.currentTimeMillis() - t0
        result.fold(
            onSuccess = { text ->
                var name = ""
                var version = ""
                // 正文不是合法 JSON 时，名称和版本保持为空。
                runCatching {
                    // A body that is valid JSON but not an object makes this cast throw. The
                    // surrounding runCatching swallows that, leaving name and version empty.
                    val obj = json.parseToJsonElement(text) as JsonObject
                    name = (obj["name"] as? JsonPrimitive)?.contentOrNull ?: ""
                    version = (obj["version"] as? JsonPrimitive)?.contentOrNull ?: ""
                }
                ServerStatus(
                    ok = true,
                    baseUrl = base,
                    latencyMs = ms,
                    message = "",
                    serverName = name,
                    serverVersion = version,
                    https = https,
                )
            },
            onFailure = { e ->
                val msg = e.message ?: ""
                val tip = when {
                    // The branches are checked in order, so the specific HTTP codes must come
                    // before the generic "HTTP " case. The https hint applies only to non-HTTP
                    // errors that none of the earlier patterns matched.
                    msg.contains("Unable to resolve host") ->
                        ""
                    msg.contains("Failed to connect") ->
                        "连不上，检查端口 / 安全组是否放行"
                    msg.contains("Connection refused") ->
                        "连不上，检查端口 / 安全组是否放行"
                    msg.contains("timeout", true) || msg.contains("timed out", true) ->
                        "超时，检查服务器是否在运行"
                    msg.contains("HTTP 404") ->
                        "地址通了，但没有 /api/ping 接口"
                    msg.contains("HTTP 401") || msg.contains("HTTP 403") ->
                        "接口需要令牌，请在下面填写访问令牌"
                    // Other status codes are shown as-is, e.g. "HTTP 500".
                    msg.startsWith("HTTP ") -> msg
                    https ->
                        "HTTPS 失败：证书是否有效/是否过期"
                    else -> msg
                }
                ServerStatus(false, base, ms, tip, https = https)
            },
        )
    }

    /** 读服务器版本号。 */
    suspend fun serverVersion(context: Context): Result<String> =
        withContext(Dispatchers.IO) {
            // trim removes surrounding whitespace such as a trailing newline from the plain-text
            // version body; failures pass through unchanged.
            getRaw(context, "/api/version").map { it.trim() }
        }
}
