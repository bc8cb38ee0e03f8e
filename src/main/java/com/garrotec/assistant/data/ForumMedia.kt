/*
 * Copies picked images and videos into the app's filesDir/forum folder under random UUID names.
 * For cloud posts it can upload images instead, and it turns stored names back into Files or
 * FileProvider Uris. Callers keep only the returned name or path, and file, coverFile and uri
 * rebuild locations from it.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.garrotec.assistant.ui.common.VideoThumbs
import java.io.File
import java.util.UUID

/**
 * 论坛图片/视频：把相册内容（content://）复制一份到 App 内部目录，
 * 同时把内部文件暴露成可分享的 content:// Uri。
 */
object ForumMedia {
    /**
     * mkdirs runs on every call, so the folder exists before any read or write.
     */
    fun dir(context: Context): File =
        File(context.filesDir, "forum").apply { mkdirs() }

    fun file(context: Context, name: String): File = File(dir(context), name)

    /** 把取自相册的图片/视频复制进内部目录，返回文件名（失败 null）；视频另存封面 */
    fun importLocal(context: Context, uri: Uri, isVideo: Boolean): String? = runCatching {
        val name = "${UUID.randomUUID()}${if (isVideo) ".mp4" else ".jpg"}"
        val out = File(dir(context), name)
        // 原样复制内容
        context.contentResolver.openInputStream(uri)?.use { input ->
            out.outputStream().use { input.copyTo(it) }
        } ?: return null
        // Cover generation runs only after the video has been fully copied.
        if (isVideo) saveCover(context, uri, name)
        name
    }.getOrNull()

    /**
     * 发往云端（[cloud]）的图片先压缩上传到 Supabase Storage，返回对象路径（如 img/<uuid>.jpg），
     * 别的手机也能看到；视频、不上云或上传失败时照旧导入本机（[importLocal]）。
     */
    suspend fun importOrUpload(context: Context, uri: Uri, isVideo: Boolean, cloud: Boolean): String? {
        if (cloud && !isVideo) {
            // The compressed temp file is deleted after the upload attempt, whether or not it
            // succeeds.
            val path = SupabaseStorage.compressToFile(context, uri)?.let { f -> SupabaseStorage.upload(context, f).also { f.delete() } }
            // A null path falls through to the local import below.
            if (path != null) return path
        }
        return importLocal(context, uri, isVideo)
    }

    /** 视频封面文件 */
    fun coverFile(context: Context, name: String): File = File(dir(context), "$name.cover.jpg")

    /** 为导入的视频生成封面；失败则忽略 */
    private fun saveCover(context: Context, uri: Uri, name: String) {
        // Failures are swallowed, so a missing cover never fails the import.
        runCatching {
            VideoThumbs.saveCover(context, name)
        }
    }

    /** 内部文件的 Uri（FileProvider） */
    fun uri(context: Context, name: String): Uri =
        FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file(context, name)
        )
}
