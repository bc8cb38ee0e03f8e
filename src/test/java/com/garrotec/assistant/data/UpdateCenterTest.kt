/*
 * Checks UpdateCenter.fetch against the StandIns update server. With nothing published the call
 * throws; after version code 2 is published, it returns the version name and the package size.
 */
package com.garrotec.assistant.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UpdateCenterTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun setUp() { StandIns.start(ctx) }
    @After fun tearDown() = StandIns.stop()

    @Test
    fun nothingPublishedFailsAndAHigherVersionCodeIsAnUpdate() {
        assertThrows(Exception::class.java) { UpdateCenter.fetch(ctx) } // 404: nothing published
        // Ten bytes of package, so the expected size is 10L.
        StandIns.update.publish("0.2.0", 2, "新版", ByteArray(10))
        // Through !!, a null result would fail the test here.
        val info = UpdateCenter.fetch(ctx)!!
        assertEquals("0.2.0" to 10L, info.versionName to info.size)
    }
}
