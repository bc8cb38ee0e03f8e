package com.garrotec.assistant.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.Request

/**
 * URL 分享用的 B 站客户端路由。取路顺序：
 *
 *  1. 逐个 bilibili:// scheme（视频优先 aid，拿不到 aid 才用 BV；动态专属；通用 browser），
 *     每个都显式指定 component 调起，B 站包优先、浏览器最末
 *  2. https URL，先限定已装 B 站包，最后不限包
 *  3. 启动已装 B 站包的首页
 *  4. 都不行 → false
 */
object BiliLink {

    private const val TAG = "BiliLink"

    /** B 站客户端包名 */
    private val BILI_PKGS = listOf(
        "tv.danmaku.bili",
        "com.bilibili.app.in",
        "tv.danmaku.bilibilihd",
    )

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Only successful lookups are stored, so a failed request or a response without an aid is
     * fetched again on the next call.
     */
    private val aidCache = mutableMapOf<String, Long>()

    /**
     * 上次 open() 实际调起的「包/组件」，供排查（不代表已进播放页）。
     * 空串表示没调起任何东西。
     */
    @Volatile var lastResult: String = ""

    /** B 站系是否装了任一版 */
    fun isInstalled(context: Context): Boolean = installedPackages(context).isNotEmpty()

    /** 实际装在机上的 B 站包名列表 */
    private fun installedPackages(context: Context): List<String> =
        BILI_PKGS.filter { runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess }

    /**
     * BV 号转数字 aid。拿不到回空，调用方降级用 BV。
     */
    suspend fun bvToAid(bvid: String): Long? = withContext(Dispatchers.IO) {
        // A cache hit returns before the warm-up and before any rate-limited network call.
        aidCache[bvid]?.let { return@withContext it }
        runCatching {
            BiliHttp.warmUp()
            val apiUrl = "https://api.bilibili.com/x/web-interface/view?bvid=$bvid"
            val body = BiliHttp.rateLimited {
                val req = Request.Builder()
                    .url(apiUrl)
                    .header("Referer", "https://www.bilibili.com/video/$bvid")
                    .build()
                BiliHttp.client.newCall(req).execute().use { r ->
                    r.body?.string() ?: error("空响应")
                }
            }
            val root = json.parseToJsonElement(body) as JsonObject
            // A missing or non-integer code becomes -1 and fails like any non-zero code, so
            // runCatching yields null and the warning is logged.
            val code = (root["code"] as? JsonPrimitive)?.intOrNull ?: -1
            if (code != 0) error("code=$code")
            // The aid is read as primitive content and then parsed, so both a JSON number and a
            // numeric string work; anything else gives null.
            val aid = ((root["data"] as? JsonObject)?.get("aid") as? JsonPrimitive)
                ?.contentOrNull?.toLongOrNull()
            if (aid != null) aidCache[bvid] = aid
            aid
        }.onFailure { Log.w(TAG, "bvToAid 失败: ${it.message}") }.getOrNull()
    }

    /**
     * The character class stops at the first other character, so ".../video/BV1ab?p=2" yields
     * "BV1ab".
     */
    private fun bvidOf(url: String): String? =
        Regex("""/video/(BV[0-9A-Za-z]+)""").find(url)?.groupValues?.getOrNull(1)

    private fun dynamicIdOf(url: String): String? =
        Regex("""t\.bilibili\.com/(\d+)""").find(url)?.groupValues?.getOrNull(1)

    /**
     * 候选 bilibili:// scheme（按优先级）。aid 优先，BV/动态兜底，最后丢通用 browser。
     */
    private fun schemesFor(url: String, aid: Long?): List<String> = buildList {
        // For a video URL with aid 170001 this yields three aid URIs, two BV URIs and the generic
        // browser entry; without an aid only the last three remain.
        val bv = bvidOf(url)
        if (bv != null) {
            if (aid != null) {
                add("bilibili://video/$aid")
                add("bilibili://player?aid=$aid")
                add("bilibili://video/$aid/1")
            }
            add("bilibili://video/$bv")
            add("bilibili://player?bvid=$bv")
        }
        val dynId = dynamicIdOf(url)
        // The dynamic entry is rebuilt from the numeric id alone, so any query text in the shared
        // URL is dropped here but kept in the generic entry below.
        if (dynId != null) add("bilibili://browser?url=${Uri.encode("https://t.bilibili.com/$dynId")}")
        add("bilibili://browser?url=${Uri.encode(url)}")
    }

    /**
     * 显式调起：列出能处理目标 Intent 的 Activity，按优先级逐个指定 component 发出，
     * 第一个成功的即停。
     */
    // 调起成功后把实际落到的 包/类 记到 lastResult，供排查（不代表成功落点）。
    private fun startExplicit(context: Context, intent: Intent): Boolean {
        val pm = context.packageManager
        val resolved: List<ResolveInfo> =
            runCatching { pm.queryIntentActivities(intent, 0) }.getOrNull() ?: emptyList()
        // B 站包优先 > 其它非浏览器 App > 浏览器最末
        val ordered = resolved.sortedBy {
            when {
                it.activityInfo.packageName in BILI_PKGS -> 0
                "browser" in it.activityInfo.packageName ||
                    "chrome" in it.activityInfo.packageName ||
                    "webview" in it.activityInfo.packageName -> 2
                else -> 1
            }
        }
        for (ri in ordered) {
            val target = Intent(intent).setComponent(
                ComponentName(ri.activityInfo.packageName, ri.activityInfo.name)
            )
            // A launch that throws moves on to the next candidate instead of ending the search.
            if (runCatching { context.startActivity(target) }.isSuccess) {
                lastResult = "${ri.activityInfo.packageName}/${ri.activityInfo.name}"
                return true
            }
        }
        return false
    }

    /**
     * 尽量在 B 站 App 内打开分享链接。
     * @param aid 数字 aid，有则优先走；拿不到降级 BV scheme
     * @return 是否成功调起某个 App（不保证进了播放页，看 lastResult 才知实际落点）
     */
    fun open(context: Context, url: String, aid: Long? = null): Boolean {
        if (url.isBlank()) return false
        // Cleared up front so that a call which launches nothing leaves lastResult empty.
        lastResult = ""

        // 1) 逐个 scheme 显式调起
        for (scheme in schemesFor(url, aid)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (startExplicit(context, intent)) {
                Log.i(TAG, "打开成功 scheme=$scheme via $lastResult")
                return true
            }
        }

        // 2) https 链接：先限定已装 B 站包，最后不限包
        for (pkg in installedPackages(context) + listOf<String?>(null)) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (pkg != null) intent.setPackage(pkg)
            if (runCatching { context.startActivity(intent) }.isSuccess) {
                lastResult = "https pkg=$pkg"
                return true
            }
        }

        // 3) 兜底：装了 B 站就把它顶到台前
        for (pkg in installedPackages(context)) {
            // Packages with no launcher activity return null and are skipped.
            val home = context.packageManager.getLaunchIntentForPackage(pkg)
            if (home != null) {
                if (runCatching { context.startActivity(home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) {
                    lastResult = "启动 $pkg 首页"
                    return true
                }
            }
        }
        // Reached only after every scheme, every https attempt and every launcher start has
        // failed.
        return false
    }
}
