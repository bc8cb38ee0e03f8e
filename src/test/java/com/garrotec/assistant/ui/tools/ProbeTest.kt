package com.garrotec.assistant.ui.tools
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Context
import org.junit.Test
import org.junit.runner.RunWith
@RunWith(AndroidJUnit4::class)
class ProbeTest {
    @Test fun probe() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        println("PROBE list=" + ctx.assets.list("config")?.toList())
        val t = ctx.assets.open("config/app.json").bufferedReader().use { it.readText() }
        println("PROBE len=" + t.length)
        val j = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
        try { j.decodeFromString(com.garrotec.assistant.data.AppConfig.serializer(), t) } catch (e: Throwable) { println("PROBE ERR $e") }
    }
}
