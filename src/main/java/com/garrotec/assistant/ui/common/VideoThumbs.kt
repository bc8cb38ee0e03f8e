/*
 * Extracts a frame from a video as a Bitmap and saves it as a JPEG cover. frame rejects missing or
 * empty files, then checks an in-memory cache keyed by absolute path, then calls tryFrame.
 * tryFrame tries several MediaMetadataRetriever sources and ThumbnailUtils in turn until one
 * yields a bitmap. saveCover returns an existing non-empty cover, or else calls frame and
 * compresses the result to disk.
 */
package com.garrotec.assistant.ui.common

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.util.Size
import com.garrotec.assistant.data.ForumMedia
import java.io.File
import java.io.FileOutputStream

/** 视频首帧抽取 + 封面落盘。视频文件不存在或抽帧失败时一律返回 null。 */
object VideoThumbs {
    /**
     * Capacity counts entries, not bytes, so at most 12 bitmaps are kept and the least recently
     * used one is evicted. A null result is never cached, so a failed video is retried on every
     * call.
     */
    private val cache = LruCache<String, Bitmap>(12)

    // 依次按指定时间、最近同步帧、默认帧取图。
    private fun pick(r: MediaMetadataRetriever, timeUs: Long): Bitmap? =
        r.getFrameAtTime(timeUs)
            ?: r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            ?: r.frameAtTime

    // 多策略取一帧：先 Uri，再文件路径，再 AFD 与 ThumbnailUtils，任一成功即返回。
    private fun tryFrame(file: File, uri: Uri?, ctx: Context?): Bitmap? {
        fun fromUri(timeUs: Long): Bitmap? {
            if (ctx == null || uri == null) return null
            val r = MediaMetadataRetriever()
            return try { r.setDataSource(ctx, uri); pick(r, timeUs) } catch (_: Throwable) { null } finally { runCatching { r.release() } }
        }
        fun fromFile(timeUs: Long): Bitmap? {
            val r = MediaMetadataRetriever()
            return try { r.setDataSource(file.absolutePath); pick(r, timeUs) } catch (_: Throwable) { null } finally { runCatching { r.release() } }
        }
        fun fromAfd(timeUs: Long): Bitmap? {
            if (ctx == null || uri == null) return null
            val afd = ctx.contentResolver.openAssetFileDescriptor(uri, "r") ?: return null
            val r = MediaMetadataRetriever()
            return try { r.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength); pick(r, timeUs) } catch (_: Throwable) { null } finally { runCatching { afd.close() }; runCatching { r.release() } }
        }
        fun thumbUtils(): Bitmap? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                runCatching { ThumbnailUtils.createVideoThumbnail(file, Size(960, 540), null) }.getOrNull()
            } else null
        // Attempts run in this order: the Uri at 0 and 0.3 s, the path at 0 and 0.3 s, then the
        // asset descriptor, then ThumbnailUtils (Q and later, 960x540), and finally -1 timestamps.
        val tries: Sequence<() -> Bitmap?> = sequenceOf(
            { fromUri(0L) }, { fromUri(300_000L) },
            { fromFile(0L) }, { fromFile(300_000L) },
            { fromAfd(0L) }, { thumbUtils() },
            { fromUri(-1L) }, { fromFile(-1L) },
        )
        // The sequence is lazy, so firstOrNull stops at the first non-null bitmap and later
        // attempts never run. An exception in any attempt counts as null.
        return tries.mapNotNull { runCatching { it() }.getOrNull() }.firstOrNull()
    }

    fun frame(file: File, context: Context? = null): Bitmap? {
        if (!file.exists() || file.length() == 0L) return null
        cache.get(file.absolutePath)?.let { return it }
        // 无 context 时 uri 为 null，只走文件路径
        val uri = if (context == null) null else runCatching { ForumMedia.uri(context, file.name) }.getOrNull()
        return tryFrame(file, uri, context)?.also { cache.put(file.absolutePath, it) }
    }

    fun saveCover(context: Context, name: String): File? {
        val video = ForumMedia.file(context, name)
        val cover = ForumMedia.coverFile(context, name)
        // An existing cover is returned without checking that the video still exists.
        if (cover.exists() && cover.length() > 0) return cover
        val bmp = frame(video, context) ?: return null
        val ok = runCatching {
            FileOutputStream(cover).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }.getOrDefault(false)
        // A false return from compress and a thrown exception both lead to null.
        return if (ok) cover else null
    }
}
