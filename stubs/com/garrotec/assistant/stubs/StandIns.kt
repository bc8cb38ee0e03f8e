// Stand-in for tests and the launcher, not app code: starts all stand-ins.
package com.garrotec.assistant.stubs

import android.content.Context
import com.garrotec.assistant.data.ServerStore
import com.garrotec.assistant.data.SupabaseStore
import com.garrotec.assistant.data.UpdateCenter

/**
 * Starts the stand-ins for the app's servers (for tests and the launcher) and points the app's own settings
 * at them, as a user would in the app. Call [stop] when done (tests: in @After); each [start] is fresh.
 */
object StandIns {
    lateinit var supabase: SupabaseStandIn; private set
    lateinit var backend: BackendStandIn; private set
    lateinit var bili: BiliStandIn; private set
    lateinit var update: UpdateStandIn; private set
    private val running = mutableListOf<() -> Unit>()

    /** [supabase] = false leaves the app's Supabase settings untouched (its stand-in still runs). */
    fun start(context: Context, supabase: Boolean = true): StandIns {
        stop()
        this.supabase = SupabaseStandIn().also { running += it::stop }
        backend = BackendStandIn().also { running += it::stop }
        bili = BiliStandIn().also { running += it::stop }
        update = UpdateStandIn().also { running += it::stop }
        if (supabase) SupabaseStore.set(context, this.supabase.url, this.supabase.anonKey)
        ServerStore.setBaseUrl(context, backend.url)
        UpdateCenter.setBaseUrl(context, update.url)
        return this
    }

    fun stop() {
        running.forEach { it() }
        running.clear()
    }
}
