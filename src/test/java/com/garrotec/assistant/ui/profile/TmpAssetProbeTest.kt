package com.garrotec.assistant.ui.profile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TmpAssetProbeTest {
    @Test fun probe() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        println("PROBE list=" + runCatching { ctx.assets.list("config")?.toList() })
        println("PROBE app=" + runCatching { ctx.assets.open("config/app.json").bufferedReader().readText().length })
        println("PROBE regions=" + runCatching { ctx.assets.open("config/regions.json").bufferedReader().readText().length })
        println("PROBE cfg=" + com.garrotec.assistant.data.ConfigLoader.load(ctx).community.size)
        println("PROBE dec=" + runCatching { kotlinx.serialization.json.Json.decodeFromString(RegionFile.serializer(), ctx.assets.open("config/regions.json").bufferedReader().readText()).regions.size })
    }
}
