package com.garrotec.assistant.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * B 站请求共用的 HTTP 客户端：浏览器 UA、内存 Cookie、串行限速。
 */
object BiliHttp {
    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    /** 两次请求之间至少间隔 */
    private const val MIN_INTERVAL_MILLIS = 1000L

    private val cookies = mutableListOf<Cookie>()

    private val cookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this@BiliHttp.cookies) {
            // 同名同域同路径的新值顶替旧值
            this@BiliHttp.cookies.removeAll { old ->
                cookies.any { it.name == old.name && it.domain == old.domain && it.path == old.path }
            }
            this@BiliHttp.cookies.addAll(cookies)
            Unit
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
            cookies.removeAll { it.expiresAt < System.currentTimeMillis() }
            cookies.filter { it.matches(url) }
        }
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .cookieJar(cookieJar)
        .addInterceptor { chain ->
            val req = chain.request()
            // 请求自己没设 UA 时补上浏览器 UA
            chain.proceed(
                if (req.header("User-Agent") == null) req.newBuilder().header("User-Agent", USER_AGENT).build() else req,
            )
        }
        .build()

    @Volatile private var warmedUp = false

    /** 先访问一次 B 站首页拿 Cookie（成功一次后不再重复） */
    fun warmUp() {
        if (warmedUp) return
        synchronized(this) {
            if (warmedUp) return
            runCatching {
                client.newCall(Request.Builder().url("https://www.bilibili.com/").build()).execute().close()
                warmedUp = true
            }
        }
    }

    private val mutex = Mutex()
    @Volatile private var lastAt = 0L

    /** 同一时间只发一个请求，且与上一个请求间隔至少 [MIN_INTERVAL_MILLIS] */
    suspend fun <T> rateLimited(block: () -> T): T = mutex.withLock {
        val wait = lastAt + MIN_INTERVAL_MILLIS - System.currentTimeMillis()
        if (wait > 0) delay(wait)
        try {
            block()
        } finally {
            lastAt = System.currentTimeMillis()
        }
    }
}
