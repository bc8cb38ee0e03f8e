// Stand-in for tests and the launcher, not app code: Bilibili web APIs.
package com.garrotec.assistant.stubs

import java.util.UUID

/**
 * Stand-in for Bilibili (api.bilibili.com, api.live.bilibili.com, www.bilibili.com), for tests and the
 * launcher: HTTPS on 127.0.0.1:443 (the JVM maps those names there and trusts the build-time certificate),
 * routed by Host. Serves the uploaders, rooms, videos and dynamics it is given; they can change while it runs.
 */
class BiliStandIn {
    /** WBI keys handed out by /x/web-interface/nav; arc/search checks w_rid against them. */
    val imgKey = randomHex(32)
    val subKey = randomHex(32)
    private val mixinKey = MIXIN_TAB.map { (imgKey + subKey)[it] }.joinToString("").take(32)

    private class User(val name: String, val face: String, val fans: Long)
    private class Room(val roomId: Long, val live: Boolean, val title: String, val online: Long, val cover: String)
    private class Video(val uid: Long, val bvid: String, val aid: Long, val title: String, val pubdate: Long, val cover: String)
    private class Dynamic(val uid: Long, val idStr: String, val text: String, val pubTs: Long, val bvid: String?, val title: String, val cover: String, val pics: List<String>)
    private val users = mutableMapOf<Long, User>()
    private val rooms = mutableMapOf<Long, Room>()
    private val videos = mutableListOf<Video>()
    private val dynamics = mutableListOf<Dynamic>()

    private val server = serve(tls = true) { synchronized(this) { handle(it) } }
    fun stop() = release443()

    @Synchronized fun setUser(uid: Long, name: String, face: String = "", fans: Long = 0) { users[uid] = User(name, face, fans) }
    @Synchronized fun setRoom(uid: Long, roomId: Long, live: Boolean, title: String = "", online: Long = 0, cover: String = "") {
        rooms[uid] = Room(roomId, live, title, online, cover)
    }
    @Synchronized fun addVideo(uid: Long, bvid: String, title: String, pubdate: Long, cover: String = "", aid: Long = 100_000L + videos.size) {
        videos += Video(uid, bvid, aid, title, pubdate, cover)
    }
    @Synchronized fun addDynamic(uid: Long, idStr: String, text: String, pubTs: Long = System.currentTimeMillis() / 1000,
                                 bvid: String? = null, title: String = "", cover: String = "", pics: List<String> = emptyList()) {
        dynamics += Dynamic(uid, idStr, text, pubTs, bvid, title, cover, pics)
    }

    private fun ok(data: Any?) = reply(200, obj("code" to 0, "message" to "0", "data" to data))
    private fun fail(code: Int, message: String) = reply(200, obj("code" to code, "message" to message))

    private fun handle(c: Call): Reply {
        val q = c.query
        val mid = (q["mid"] ?: q["host_mid"])?.toLongOrNull()
        return when ("${c.host}${c.path}") {
            "api.live.bilibili.com/room/v1/Room/getRoomInfoOld" -> {
                mid ?: return fail(-400, "请求错误")
                val r = rooms[mid]
                ok(obj("liveStatus" to if (r?.live == true) 1 else 0,
                    "url" to r?.let { "https://live.bilibili.com/${it.roomId}" }.orEmpty(), "title" to r?.title.orEmpty(),
                    "cover" to r?.cover.orEmpty(), "online" to if (r?.live == true) r.online else 0, "roomid" to (r?.roomId ?: 0)))
            }
            "api.bilibili.com/x/web-interface/card" -> {
                val u = mid?.let { users[it] } ?: return fail(-404, "啥都木有")
                ok(obj("card" to obj("name" to u.name, "face" to u.face, "fans" to u.fans)))
            }
            // A guest gets the WBI keys too; the app reads nothing else here.
            "api.bilibili.com/x/web-interface/nav" -> reply(200, obj("data" to obj("wbi_img" to obj(
                "img_url" to "https://i0.hdslb.com/bfs/wbi/$imgKey.png", "sub_url" to "https://i0.hdslb.com/bfs/wbi/$subKey.png"))))
            "api.bilibili.com/x/space/wbi/arc/search" -> {
                val signed = q.filterKeys { it != "w_rid" }.toSortedMap().entries
                    .joinToString("&") { (k, v) -> encodeComponent(k) + "=" + encodeComponent(v.filterNot { it in "!'()*" }) }
                if (q["w_rid"] != md5Hex(signed + mixinKey) || q["wts"] == null) return fail(-403, "访问权限不足")
                mid ?: return fail(-400, "请求错误")
                val ps = q["ps"]?.toIntOrNull() ?: 30; val pn = q["pn"]?.toIntOrNull() ?: 1
                val all = videos.filter { it.uid == mid }.sortedByDescending { it.pubdate }
                ok(obj("list" to obj("vlist" to all.drop((pn - 1) * ps).take(ps).map { v ->
                    obj("bvid" to v.bvid, "title" to v.title, "pic" to v.cover, "created" to v.pubdate)
                })))
            }
            "api.bilibili.com/x/polymer/web-dynamic/v1/feed/space" -> {
                mid ?: return fail(-400, "请求错误")
                // All dynamics of the uid come back in one items list sorted by pubTs, with no
                // has_more or offset and no type on each item. Bilibili's feed/space, by contrast,
                // pages its items through offset and has_more and tags each item with a type.
                ok(obj("items" to dynamics.filter { it.uid == mid }.sortedByDescending { it.pubTs }.map { d ->
                    val video = videos.firstOrNull { it.bvid == d.bvid }
                    val major = when {
                        d.bvid != null -> obj("archive" to obj("bvid" to d.bvid,
                            "title" to d.title.ifBlank { video?.title ?: d.text }, "cover" to d.cover.ifBlank { video?.cover.orEmpty() },
                            "jump_url" to "//www.bilibili.com/video/${d.bvid}/"))
                        d.pics.isNotEmpty() -> obj("draw" to obj("items" to d.pics.map { obj("src" to it) }))
                        else -> null
                    }
                    obj("id_str" to d.idStr, "modules" to obj("module_author" to obj("pub_ts" to d.pubTs),
                        "module_dynamic" to obj("desc" to obj("text" to d.text), "major" to major)))
                }))
            }
            "api.bilibili.com/x/web-interface/view" -> {
                val v = videos.firstOrNull { it.bvid == q["bvid"] } ?: return fail(-404, "啥都木有")
                ok(obj("aid" to v.aid))
            }
            else -> if (c.host == "www.bilibili.com") Reply(200, "<!DOCTYPE html><html><head><title>哔哩哔哩</title></head><body></body></html>".toByteArray(),
                "text/html; charset=utf-8", listOf(
                    "Set-Cookie" to "buvid3=${UUID.randomUUID().toString().uppercase()}infoc; path=/; domain=.bilibili.com",
                    "Set-Cookie" to "b_nut=${System.currentTimeMillis() / 1000}; path=/; domain=.bilibili.com"))
            else reply(404, obj("code" to -404, "message" to "啥都木有"))
        }
    }

    private companion object {
        /** Bilibili's public WBI mixin-key order. */
        val MIXIN_TAB = intArrayOf(46, 47, 18, 2, 53, 8, 23, 32, 15, 50, 10, 31, 58, 3, 45, 35, 27, 43, 5, 49, 33, 9, 42, 19, 29, 28, 14,
            39, 12, 38, 41, 13, 37, 48, 7, 16, 24, 55, 40, 61, 26, 17, 0, 1, 60, 51, 30, 4, 22, 25, 54, 21, 56, 59, 6, 63, 57, 62, 11, 36, 20, 34, 44, 52)
    }
}
