/*
 * Turns a photo file or content URI into a downscaled bitmap plus its JPEG bytes as one-line
 * Base64. Both entry points pass a stream opener because decode reads the source twice: once for
 * bounds, once for pixels. Any exception, including a null content stream, becomes null.
 */
package com.lornevel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Reads a photographed exercise: the bitmap for the preview and its JPEG as Base64 for sending.
 */
object ImageUtil {
    private const val MAX_SIDE = 1600

    fun fromFile(file: File): Pair<Bitmap, String>? =
        runCatching { decode { file.inputStream() } }.getOrNull()

    fun fromUri(ctx: Context, uri: Uri): Pair<Bitmap, String>? =
        runCatching { decode { ctx.contentResolver.openInputStream(uri)!! } }.getOrNull()

    /** Decodes at a power-of-two scale that keeps the longer side near MAX_SIDE; null if unreadable. */
    private fun decode(open: () -> java.io.InputStream): Pair<Bitmap, String>? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample while halving again still leaves the longer side at least 1600. A
        // 4000 px side gives 4000/2 = 2000 ≥ 1600, so sample becomes 2; then 4000/4 = 1000 stops,
        // and decoding runs at about 2000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = open().use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val out = ByteArrayOutputStream()
        // Re-encodes as JPEG at quality 85 whatever the source format was; NO_WRAP keeps the
        // Base64 free of line breaks so it fits in a data URL.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return bitmap to Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
