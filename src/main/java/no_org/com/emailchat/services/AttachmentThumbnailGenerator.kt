/*
 * Turns image bytes or an image file into a small JPEG thumbnail, and returns null for non-image
 * MIME types, undecodable input or failed compression. Both entry points first read only the
 * dimensions, then pick a power-of-two sample size so the full image is never decoded at full
 * resolution. They decode at that size and hand the bitmap to encodeScaled for exact resizing and
 * JPEG encoding.
 */
package no_org.com.emailchat.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream
import kotlin.math.max

object AttachmentThumbnailGenerator {
    private const val DEFAULT_MAX_PIXEL_SIZE = 320
    private const val JPEG_QUALITY = 72

    fun generateThumbnail(
        data: ByteArray,
        mimeType: String,
        maxPixelSize: Int = DEFAULT_MAX_PIXEL_SIZE
    ): ByteArray? {
        if (!isImageMimeType(mimeType)) return null

        // A bounds-only decode fills outWidth and outHeight without allocating pixels;
        // non-positive dimensions mean the data is not a decodable image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxPixelSize)
        }
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOptions)
            ?: return null
        return encodeScaled(decoded, maxPixelSize)
    }

    fun generateThumbnail(
        filePath: String,
        mimeType: String,
        maxPixelSize: Int = DEFAULT_MAX_PIXEL_SIZE
    ): ByteArray? {
        if (!isImageMimeType(mimeType)) return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(filePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxPixelSize)
        }
        val decoded = BitmapFactory.decodeFile(filePath, decodeOptions) ?: return null
        return encodeScaled(decoded, maxPixelSize)
    }

    private fun isImageMimeType(mimeType: String): Boolean {
        return mimeType.startsWith("image/")
    }

    private fun calculateInSampleSize(width: Int, height: Int, maxSize: Int): Int {
        var sampleSize = 1
        // Doubles the sample size while the longest edge is still more than twice the target; e.g.
        // a 4000 px edge with maxSize 320 gives 4000, 2000 and 1000, all above 640, then 500, so 8
        // is returned.
        while (max(width, height) / sampleSize > maxSize * 2) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun encodeScaled(bitmap: Bitmap, maxPixelSize: Int): ByteArray? {
        val longestEdge = max(bitmap.width, bitmap.height)
        val scaledBitmap = if (longestEdge <= maxPixelSize) {
            bitmap
        } else {
            // Both edges use the same factor, so the longest edge becomes maxPixelSize; e.g.
            // 500x375 at 320 gives scale 0.64 and 320x240.
            val scale = maxPixelSize.toFloat() / longestEdge.toFloat()
            val targetWidth = (bitmap.width * scale).toInt().coerceAtLeast(1)
            val targetHeight = (bitmap.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true).also {
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (it != bitmap) {
                    bitmap.recycle()
                }
            }
        }

        return ByteArrayOutputStream().use { output ->
            val compressed = scaledBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                JPEG_QUALITY,
                output
            )
            scaledBitmap.recycle()
            if (compressed) output.toByteArray() else null
        }
    }
}
