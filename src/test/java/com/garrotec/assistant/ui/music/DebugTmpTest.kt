package com.garrotec.assistant.ui.music

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.data.ExtraCatalogs
import com.garrotec.assistant.data.SongCatalog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class DebugTmpTest {
    @Test fun load() {
        ShadowLog.stream = System.out
        val ctx: Context = ApplicationProvider.getApplicationContext()
        println("list: " + ctx.assets.list("config")?.toList())
        println("raw: " + runCatching { ctx.assets.open("config/songs.json").bufferedReader().readText().take(80) })
        println("songs: " + SongCatalog.load(ctx).size)
        println("live: " + ExtraCatalogs.liveTracks(ctx).size)
    }
}
