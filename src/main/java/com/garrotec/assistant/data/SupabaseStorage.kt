/*
 * Shrinks a picked image and stores it in the public Supabase bucket. compressToFile reads a
 * content Uri, downsizes and JPEG-encodes it, and writes the result to the cache directory. upload
 * posts that file using the project URL and anon key from SupabaseStore and returns the object
 * path, and publicUrl turns that path into a readable link. Failures at any stage give null
 * instead of throwing.
 */
package com.garrotec.assistant.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 图片上传到 Supabase Storage（公开 bucket"media"）。未配置 Supabase 或失败时返回 null。
 */
object SupabaseStorage {

    private const val TAG = "SupabaseStorage"
    const val BUCKET = "media"
    private const val MAX_SIDE = 1280
    private const val QUALITY = 82
    /**
     * Size ceiling for the JPEG; going over it triggers re-encodes at lower quality.
     */
    private const val MAX_BYTES = 600 * 1024

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun compressToFile(context: Context, uri: Uri): File? = runCatching {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        val longest = maxOf(original.width, original.height)
        // Scales so the longest side becomes MAX_SIDE and keeps the aspect ratio, e.g. 4000x3000
        // gives s=0.32 and 1280x960; coerceAtLeast keeps a very thin image at least 1 pixel on
        // each side.
        val bmp = if (longest > MAX_SIDE) {
            val s = MAX_SIDE.toFloat() / longest
            Bitmap.createScaledBitmap(original, (original.width * s).toInt().coerceAtLeast(1), (original.height * s).toInt().coerceAtLeast(1), true)
        } else original
        var quality = QUALITY
        var out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        // Re-encodes 10 quality points lower while the output is too large, trying 82, 72, 62, 52,
        // 42 and finally 32; the last output is kept even if it is still above MAX_BYTES.
        while (out.size() > MAX_BYTES && quality > 40) {
            quality -= 10
            out = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        }
        File(context.cacheDir, "upload-${UUID.randomUUID()}.jpg").apply { FileOutputStream(this).use { it.write(out.toByteArray()) } }
    }.getOrNull()

    /** 上传到公开 bucket，返回对象路径，失败/未配置返回 null */
    suspend fun upload(context: Context, file: File): String? = withContext(Dispatchers.IO) {
        val base = SupabaseStore.url(context); val key = SupabaseStore.anonKey(context)
        // With no stored URL or key, no request is sent.
        if (base.isBlank() || key.isBlank()) return@withContext null
        // Each upload gets a random name, and x-upsert lets the write replace any object already
        // at that path.
        val path = "img/${UUID.randomUUID()}.jpg"
        val request = Request.Builder()
            .url("$base/storage/v1/object/$BUCKET/$path")
            .addHeader("apikey", key)
            .addHeader("Authorization", "Bearer $key")
            .addHeader("Content-Type", "image/jpeg")
            .addHeader("x-upsert", "true")
            .post(file.readBytes().toRequestBody("image/jpeg".toMediaType()))
            .build()
        runCatching {
            // Non-2xx responses are logged with at most 160 characters of body and return null;
            // network exceptions are caught by runCatching.
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) path
                else { Log.w(TAG, "${resp.code}: ${resp.body?.string()?.take(160)}"); null }
            }
        }.getOrNull()
    }

    /** 拼出公网可读的图片直链 */
    fun publicUrl(context: Context, path: String): String =
        "${SupabaseStore.url(context)}/storage/v1/object/public/$BUCKET/${path.trimStart('/')}"
}
