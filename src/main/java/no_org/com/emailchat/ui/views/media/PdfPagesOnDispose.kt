/*
 * Recycles the rendered page bitmaps when the disposable effect is disposed.
 */
package no_org.com.emailchat.ui.views.media

import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult

class PdfPagesOnDispose(
    private val renderedPages: List<Bitmap>?
) : DisposableEffectResult {
    override fun dispose() {

        // A null list does nothing, and the isRecycled check keeps a bitmap from being recycled
        // twice.
        renderedPages?.forEach { bitmap ->
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

    }
}
