/*
 * Checks PostThrottle.check against posting times written straight into its preferences. A minute
 * must pass between posts, and at most five may fall within ten minutes. check returns null when
 * posting is allowed.
 */
package com.garrotec.assistant.ui.forum

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garrotec.assistant.data.PostThrottle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ForumRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Stores earlier posting times, given in milliseconds before now, as PostThrottle.mark would. */
    private fun postedAgo(vararg ms: Long) {
        val now = System.currentTimeMillis()
        // putString replaces the whole list on each call, and commit() writes it before check
        // reads it.
        ctx.getSharedPreferences("post_throttle", Context.MODE_PRIVATE).edit()
            .putString("recent_times", ms.joinToString(",") { (now - it).toString() }).commit()
    }

    @Test
    fun throttleKeepsAMinuteBetweenPostsAndFiveInTenMinutes() {
        // 44.5 s ago leaves 15.5 s of the minute, which is shown as 15 秒.
        postedAgo(44_500)
        assertEquals("发帖太快了，请等 15 秒后再发", PostThrottle.check(ctx))
        // Five posts 5 to 9 minutes ago fill the ten-minute window. The oldest leaves it in 60 s,
        // hence 1 分钟, and the newest is already past the one-minute gap.
        postedAgo(540_000, 480_000, 420_000, 360_000, 300_000)
        assertEquals("10 分钟内最多发 5 条，请 1 分钟后再试", PostThrottle.check(ctx))
        // 660 s is beyond the 600 s window, which leaves four posts.
        postedAgo(660_000, 480_000, 420_000, 360_000, 300_000) // the oldest has left the window
        assertNull(PostThrottle.check(ctx))
    }
}
