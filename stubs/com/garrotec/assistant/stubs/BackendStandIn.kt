// Stand-in for tests and the launcher, not app code: self-hosted backend.
package com.garrotec.assistant.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Stand-in for the app's self-hosted backend (ServerStore.baseUrl), for tests and the launcher: phone +
 * SMS-code accounts (the code is handed back as devCode), access/refresh tokens, /me, revisioned /sync/{key},
 * /api/ping and /api/version. Errors are {"error","message"}; 401 for unknown or expired access tokens.
 */
class BackendStandIn {
    var serverName = "GarroTec 自建服务（stand-in）"
    var serverVersion = "1.0.0"
    /** Lifetime of the access tokens issued from now on. */
    var accessTokenTtlSeconds = 3600L
    /** Successful /auth/refresh calls. */
    var refreshCount = 0; private set

    private class Account(val id: Long, val phone: String, var nickname: String, var avatarUrl: String?)
    private class Token(val phone: String, val device: String, var expiresAt: Long)
    private val accounts = mutableMapOf<String, Account>()                       // by phone
    private val codes = mutableMapOf<String, Pair<String, Long>>()               // phone -> code, expiry (ms)
    private val access = mutableMapOf<String, Token>()
    private val refresh = mutableMapOf<String, Token>()
    private val syncs = mutableMapOf<Pair<String, String>, JsonObject>()         // (phone, key) -> payload object
    private var nextId = 10001L

    private val server = serve { synchronized(this) { handle(it) } }
    val url = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)

    @Synchronized fun expireAccessTokens() = access.values.forEach { it.expiresAt = 0 }
    @Synchronized fun user(phone: String): JsonObject? = accounts[phone]?.let(::userJson)
    @Synchronized fun sync(phone: String, key: String): JsonObject? = syncs[phone to key]

    private fun err(status: Int, error: String, message: String) = reply(status, obj("error" to error, "message" to message))

    private fun userJson(a: Account) = obj("id" to a.id, "nickname" to a.nickname, "avatarUrl" to a.avatarUrl,
        "phoneMasked" to a.phone.take(3) + "****" + a.phone.takeLast(4))

    private fun tokens(phone: String, device: String): List<Pair<String, Any?>> {
        val at = randomHex(32); val rt = randomHex(48)
        access[at] = Token(phone, device, System.currentTimeMillis() + accessTokenTtlSeconds * 1000)
        refresh[rt] = Token(phone, device, Long.MAX_VALUE)
        return listOf("accessToken" to at, "refreshToken" to rt, "expiresInSeconds" to accessTokenTtlSeconds)
    }

    private fun handle(c: Call): Reply {
        val body = c.json as? JsonObject ?: JsonObject(emptyMap())
        fun str(k: String) = (body[k] as? JsonPrimitive)?.contentOrNull
        val phone = str("phone").orEmpty()
        fun codeOk() = codes[phone]?.takeIf { it.first == str("code") && it.second > System.currentTimeMillis() }
            ?.also { codes.remove(phone) } != null
        val route = c.method + " " + c.path
        when (route) {
            "GET /api/ping" -> return reply(200, obj("name" to serverName, "version" to serverVersion))
            "GET /api/version" -> return Reply(200, serverVersion.toByteArray(), "text/plain; charset=utf-8")
            "POST /auth/send-code" -> {
                if (!Regex("1\\d{10}").matches(phone)) return err(400, "invalid_phone", "手机号格式不正确")
                val code = (100000..999999).random().toString()
                codes[phone] = code to System.currentTimeMillis() + 300_000
                return reply(200, obj("ttlSeconds" to 300, "devCode" to code))
            }
            "POST /auth/register" -> {
                if (phone in accounts) return err(409, "phone_taken", "该手机号已注册，请直接登录")
                val nickname = str("nickname").orEmpty().trim()
                if (nickname.isEmpty()) return err(400, "invalid_nickname", "昵称不能为空")
                if (!codeOk()) return err(400, "invalid_code", "验证码错误或已过期")
                val a = Account(nextId++, phone, nickname, null).also { accounts[phone] = it }
                return reply(200, obj("user" to userJson(a), *tokens(phone, str("deviceId").orEmpty()).toTypedArray()))
            }
            "POST /auth/login" -> {
                val a = accounts[phone] ?: return err(404, "user_not_found", "该手机号还没有注册")
                if (!codeOk()) return err(400, "invalid_code", "验证码错误或已过期")
                return reply(200, obj("user" to userJson(a), *tokens(phone, str("deviceId").orEmpty()).toTypedArray()))
            }
            "POST /auth/refresh" -> {
                val old = refresh.remove(str("refreshToken").orEmpty())?.takeIf { it.phone in accounts }
                    ?: return err(401, "invalid_refresh_token", "登录已失效，请重新登录")
                refreshCount++
                return reply(200, obj(*tokens(old.phone, str("deviceId") ?: old.device).toTypedArray()))
            }
        }
        // Everything below needs a live access token.
        val token = access[c.bearer()]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        val me = token?.let { accounts[it.phone] } ?: return err(401, "unauthorized", "登录已过期")
        return when {
            route == "GET /me" -> reply(200, userJson(me))
            route == "PATCH /me" -> {
                str("nickname")?.trim()?.let { if (it.isEmpty()) return err(400, "invalid_nickname", "昵称不能为空"); me.nickname = it }
                str("avatarUrl")?.let { me.avatarUrl = it }
                reply(200, userJson(me))
            }
            route.startsWith("GET /sync/") -> syncs[me.phone to c.path.removePrefix("/sync/")]?.let { reply(200, it) }
                ?: err(404, "not_found", "没有这项同步数据")
            route.startsWith("PUT /sync/") -> {
                val key = c.path.removePrefix("/sync/")
                val current = (syncs[me.phone to key]?.get("revision") as? JsonPrimitive)?.longOrNull ?: 0L
                val ifRevision = (body["ifRevision"] as? JsonPrimitive)?.longOrNull
                if (ifRevision != null && ifRevision != current) return err(409, "conflict", "数据已在别处更新（当前版本 $current）")
                val payload = str("payload") ?: return err(400, "invalid_payload", "缺少 payload")
                obj("key" to key, "payload" to payload, "revision" to current + 1, "updatedAt" to isoNow())
                    .also { syncs[me.phone to key] = it }.let { reply(200, it) }
            }
            route == "POST /auth/logout" -> {
                access.remove(c.bearer())
                refresh.values.removeAll { it.phone == me.phone && it.device == token.device }
                Reply(204)
            }
            route == "DELETE /auth/account" -> {
                accounts.remove(me.phone)
                access.values.removeAll { it.phone == me.phone }; refresh.values.removeAll { it.phone == me.phone }
                syncs.keys.removeAll { it.first == me.phone }
                Reply(204)
            }
            else -> err(404, "no_route", "没有这个接口")
        }
    }
}
