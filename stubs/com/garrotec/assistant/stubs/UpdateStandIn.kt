// Stand-in for tests and the launcher, not app code: update server.
package com.garrotec.assistant.stubs

/**
 * Stand-in for the app's update server (UpdateCenter.baseUrl), for tests and the launcher: GET /latest.json
 * describes the last published build and GET /apk/app-<versionCode>.apk serves its bytes.
 */
class UpdateStandIn {
    private class Build(val versionName: String, val versionCode: Int, val notes: String, val apk: ByteArray)
    @Volatile private var latest: Build? = null

    private val server = serve { handle(it) }
    val url = "http://127.0.0.1:${server.address.port}"
    fun stop() = server.stop(0)

    fun publish(versionName: String, versionCode: Int, notes: String, apk: ByteArray) {
        latest = Build(versionName, versionCode, notes, apk)
    }

    private fun handle(c: Call): Reply {
        val b = latest ?: return reply(404, obj("error" to "not_found", "message" to "nothing published"))
        val apkPath = "/apk/app-${b.versionCode}.apk"
        return when {
            c.method != "GET" -> Reply(405)
            c.path == "/latest.json" -> reply(200, obj("versionName" to b.versionName, "versionCode" to b.versionCode,
                "size" to b.apk.size, "notes" to b.notes, "url" to url + apkPath))
            c.path == apkPath -> Reply(200, b.apk, "application/vnd.android.package-archive")
            else -> reply(404, obj("error" to "not_found", "message" to "no such file"))
        }
    }
}
