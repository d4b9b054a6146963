package no_org.com.emailchat.ui.views.media

import android.graphics.Bitmap

/**
 * Internal, so FilePreviewView in this package can create and match on these states.
 */
internal sealed interface PdfPreviewState {
    data object Loading : PdfPreviewState
    data class Ready(val pages: List<Bitmap>) : PdfPreviewState
    data class Error(val message: String) : PdfPreviewState
}
