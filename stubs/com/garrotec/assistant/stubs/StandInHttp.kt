// Stand-in for tests and the launcher, not app code: HTTP plumbing of the stand-ins.
package com.garrotec.assistant.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/*
 * Shared plumbing of the stand-ins in this folder (for tests and the launcher): a JDK HttpServer on
 * 127.0.0.1 (plain HTTP on a free port, or HTTPS on 443 with the build-time keystore), the request as
 * the handlers read it, and small JSON helpers.
 */

private val LOOPBACK: InetAddress = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))

/** Name of the thread that owns the one HTTPS server on port 443 in this JVM (see [serve]). */
private const val HOLDER_443 = "stand-in 443 holder"

internal class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod
    val host: String = header("Host").substringBefore(':')
    val path: String = ex.requestURI.path
    /** Query pairs with the name decoded and the value still raw (PostgREST parses values itself). */
    val rawParams: List<Pair<String, String>> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { decode(it.substringBefore('=')) to it.substringAfter('=', "") }
    val query: Map<String, String> = rawParams.associate { it.first to decode(it.second) }
    val body: ByteArray by lazy { ex.requestBody.readBytes() }
    val json: JsonElement? by lazy { runCatching { Json.parseToJsonElement(body.decodeToString()) }.getOrNull() }
    fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
    fun bearer(): String = header("Authorization").removePrefix("Bearer ").trim()
}

internal class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8",
            val headers: List<Pair<String, String>> = emptyList())

internal fun reply(status: Int, json: JsonElement?) = Reply(status, json?.toString()?.toByteArray() ?: ByteArray(0))

/** Starts a server on 127.0.0.1; [tls] = HTTPS on port 443, else plain HTTP on a free port. */
internal fun serve(tls: Boolean = false, handle: (Call) -> Reply): HttpServer {
    val server = if (tls) {
        // Robolectric may load this file once per sandbox, so a Kotlin object cannot own port 443: the
        // server lives with a JDK thread that any sandbox can find by name and stop before binding anew.
        release443()
        HttpsServer.create(InetSocketAddress(LOOPBACK, 443), 0).apply { httpsConfigurator = HttpsConfigurator(sslContext()) }
    } else HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0)
    server.createContext("/") { ex ->
        val r = runCatching { handle(Call(ex)) }.getOrElse { it.printStackTrace(); Reply(500) }
        r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (r.body.isNotEmpty()) ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        ex.responseBody.use { it.write(r.body) }
    }
    server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
    server.start()
    if (tls) Thread({
        try { Thread.sleep(Long.MAX_VALUE) } catch (_: InterruptedException) {}
        server.stop(0)
    }, HOLDER_443).apply { isDaemon = true; start() }
    return server
}

/** Stops the HTTPS server on port 443, whichever sandbox started it. */
internal fun release443() {
    Thread.getAllStackTraces().keys.filter { it.name == HOLDER_443 }.forEach { it.interrupt(); it.join(10_000) }
}

/** TLS from the keystore pom.xml makes (SAN = the stand-in host names), in the JVM's current provider order,
 *  warmed with createSSLEngine() (see ../shared/android-build/README.md). */
private fun sslContext(): SSLContext {
    val password = System.getProperty("standin.password", "changeit").toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("standin.keystore") ?: error("-Dstandin.keystore not set")).inputStream().use { load(it, password) }
    }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password) }
    return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null); createSSLEngine() }
}

internal fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

/** encodeURIComponent, as browsers (and Bilibili's WBI signing) encode. */
internal fun encodeComponent(s: String): String =
    URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%7E", "~")

internal fun md5Hex(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun randomHex(n: Int): String = (1..n).map { "0123456789abcdef".random() }.joinToString("")

private var lastMicros = 0L

/** Now as ISO-8601 with offset and microseconds, strictly increasing within this JVM. */
@Synchronized
internal fun isoNow(): String {
    val now = Instant.now().let { it.epochSecond * 1_000_000 + it.nano / 1000 }
    lastMicros = maxOf(now, lastMicros + 1)
    val t = Instant.ofEpochSecond(lastMicros / 1_000_000, lastMicros % 1_000_000 * 1000)
    return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC).format(t)
}

internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> JsonObject(entries.associate { it.key.toString() to it.value.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    else -> JsonPrimitive(toString())
}

internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to it.second.toJson() })
