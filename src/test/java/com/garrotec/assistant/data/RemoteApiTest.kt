/*
 * Tests RemoteApi against servers StandIns starts before each test: ping reports the server name
 * and version, raw GET and JSON POST work with relative and absolute paths, and each connection
 * failure gets its own tip from ping. tipFor points ServerStore at a given base url and returns
 * ping's failure message.
 */
package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.Reply
import com.garrotec.assistant.stubs.StandIns
import com.garrotec.assistant.stubs.serve
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RemoteApiTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { StandIns.start(ctx) }
    @After fun tearDown() = StandIns.stop()

    @Test
    fun pingVersionAndRawCalls() = runBlocking {
        val s = RemoteApi.ping(ctx)
        assertTrue(s.ok)
        assertEquals(StandIns.backend.url, s.baseUrl)
        assertEquals(StandIns.backend.serverName, s.serverName)
        assertEquals(StandIns.backend.serverVersion, s.serverVersion)
        assertEquals(StandIns.backend.serverVersion, RemoteApi.serverVersion(ctx).getOrThrow())
        // An absolute url on the set server works as well as relative paths like auth/send-code
        // below.
        assertEquals(StandIns.backend.serverVersion, RemoteApi.getRaw(ctx, StandIns.backend.url + "/api/version").getOrThrow())
        assertTrue(RemoteApi.postJson(ctx, "auth/send-code", """{"phone":"13800000003"}""").getOrThrow().contains("devCode"))
        // Without a token /me fails, and the failure message carries the HTTP status.
        assertTrue(RemoteApi.getRaw(ctx, "/me").exceptionOrNull()!!.message!!.contains("HTTP 401"))
        // the access token goes to the set server only, never to another host's absolute URL
        ServerStore.setToken(ctx, "t-1")
        // A separate local server echoes the Authorization header it received, so an empty body
        // means no token was sent to it.
        val foreign = serve { Reply(200, it.header("Authorization").toByteArray(), "text/plain") }
        assertEquals("", RemoteApi.getRaw(ctx, "http://127.0.0.1:${foreign.address.port}/x").getOrThrow())
        foreign.stop(0)
    }

    @Test
    fun pingGivesATipForEachFailure() {
        fun tipFor(base: String): String {
            ServerStore.setBaseUrl(ctx, base)
            return runBlocking { RemoteApi.ping(ctx) }.also { assertFalse(it.ok) }.message
        }
        // Binds a free port and closes it at once, leaving a port nobody listens on, so connecting
        // is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("连不上，检查端口 / 安全组是否放行", tipFor("http://127.0.0.1:$closed"))
        // The update server answers HTTP but has no ping route.
        assertEquals("地址通了，但没有 /api/ping 接口", tipFor(StandIns.update.url))
        // The cloud server demands a token, which ping reports as the token tip.
        assertEquals("接口需要令牌，请在下面填写访问令牌", tipFor(StandIns.supabase.url))
        // Closing each connection at once breaks the TLS handshake, which ping reports as the
        // HTTPS tip.
        ServerSocket(0).use { hangUp -> // ends every connection at once, mid-handshake
            thread(isDaemon = true) { runCatching { while (true) hangUp.accept().close() } }
            assertEquals("HTTPS 失败：证书是否有效/是否过期", tipFor("https://127.0.0.1:${hangUp.localPort}"))
        }
        // The socket is bound but never accepted, so connecting succeeds yet no reply arrives and
        // the read times out.
        ServerSocket(0).use { silent -> // accepts, never answers
            assertEquals("超时，检查服务器是否在运行", tipFor("http://127.0.0.1:${silent.localPort}"))
        }
    }
}
