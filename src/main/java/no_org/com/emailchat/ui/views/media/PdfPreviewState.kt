package no_org.com.emailchat.ui.views.media

import android.graphics.Bitmap

/**
 * This is private to this file, so no other file can create or match on these states.
 */
private sealed interface PdfPreviewState {
    data object Loading : PdfPreviewState
    data class Ready(val pages: List<Bitmap>) : PdfPreviewState
    data class Error(val message: String) : PdfPreviewState
}
