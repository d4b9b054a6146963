/*
 * Draws one PDF page in a lazy list. For a given index it takes the matching pre-rendered bitmap
 * and shows it as an image that fills the list's full width. Scaling by width lets the page height
 * follow the bitmap's aspect ratio.
 */
package no_org.com.emailchat.ui.views.media

import android.graphics.Bitmap

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

class PdfPagesItemContent(
    private val items: List<Bitmap>,
    private val pdfPageDescription: String
) {
    /**
     * Every page gets the same content description, and itemScope is not read.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie in 0 until items.size, or List.get throws.
        val bitmap = items[index]
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = pdfPageDescription,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
    }
}
