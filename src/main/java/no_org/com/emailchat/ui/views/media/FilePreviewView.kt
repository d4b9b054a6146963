/*
 * Shows an attachment full screen once it is on the device. rememberMaterializedAttachment gives
 * null while loading and then a Result, and the body picks a spinner, an error text, the PDF pages
 * or a summary card from that. PDF pages are rendered on the IO dispatcher into bitmaps held in
 * composition state. A disposable effect keyed on the page list hands the bitmaps to
 * PdfPagesOnDispose when the list changes or the preview leaves. Share and open both go through
 * the helpers in AttachmentSharing.
 */
package no_org.com.emailchat.ui.views.media

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.R
import no_org.com.emailchat.services.MaterializedAttachment
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.util.formatFileSize

/**
 * Preview of a file attachment, downloaded first when it is not on the device: PDFs show their
 * pages; other files show their name and size with a button that opens them in another app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilePreviewView(
    appGraph: AppGraph,
    attachmentId: UUID,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val loaded = rememberMaterializedAttachment(appGraph, attachmentId)
    val attachment = loaded?.getOrNull()
    // Read during composition because stringResource cannot be called inside the click lambda.
    val shareTitle = stringResource(R.string.file_preview_share_sheet_title)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(attachment?.fileName.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                    }
                },
                actions = {
                    if (attachment != null) {
                        // The share action appears only after a successful load, since it needs
                        // the local file.
                        IconButton(onClick = { shareAttachment(context, attachment, shareTitle) }) {
                            Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.action_share))
                        }
                    }
                },
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters: null means still loading, a failed Result shows the download error,
            // and only then is the type checked.
            when {
                loaded == null -> CircularProgressIndicator()
                attachment == null -> Text(stringResource(R.string.file_preview_download_error))
                attachment.isPdf() -> PdfPages(attachment.localPath)
                else -> FileSummary(attachment, onOpen = { openAttachment(context, attachment) })
            }
        }
    }
}

/**
 * Card for files that are not previewed here: icon, name, size, a note that the type is
 * unsupported, and an Open button.
 */
@Composable
private fun FileSummary(
    attachment: MaterializedAttachment,
    onOpen: () -> Unit,
) {
    val spacing = MaterialTheme.spacing
    Column(
        modifier = Modifier.padding(spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, modifier = Modifier.size(56.dp))
        Text(attachment.fileName, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // As in the message rows, a size of 0 or below shows the unknown-size text.
        Text(
            text = if (attachment.fileSize > 0L) formatFileSize(attachment.fileSize) else stringResource(R.string.file_size_unknown),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = stringResource(R.string.file_preview_unsupported),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        Button(onClick = onOpen) {
            Text(stringResource(R.string.action_open))
        }
    }
}

/** The pages of a PDF rendered to bitmaps, recycled when the preview leaves. */
@Composable
private fun PdfPages(path: String) {
    val pageDescription = stringResource(R.string.file_preview_pdf_page_description)
    val errorText = stringResource(R.string.file_preview_pdf_error)
    // Keyed on the path, so a different file resets the preview to Loading.
    var state by remember(path) { mutableStateOf<PdfPreviewState>(PdfPreviewState.Loading) }
    // Any exception while opening or rendering becomes Error. The text was read during composition
    // because stringResource cannot be called in the coroutine.
    LaunchedEffect(path) {
        state = withContext(Dispatchers.IO) {
            runCatching { renderPdfPages(File(path)) }
                .fold(onSuccess = { PdfPreviewState.Ready(it) }, onFailure = { PdfPreviewState.Error(errorText) })
        }
    }
    // Null in every state but Ready, so the effect below sees null while loading and on error.
    val pages = (state as? PdfPreviewState.Ready)?.pages
    // When pages changes or the composable leaves, onDispose runs for the list it captured, so
    // each rendered list is handed over once.
    DisposableEffect(pages) { PdfPagesOnDispose(pages) }

    when (val current = state) {
        PdfPreviewState.Loading -> CircularProgressIndicator()
        is PdfPreviewState.Error -> Text(current.message)
        is PdfPreviewState.Ready -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(MaterialTheme.spacing.sm),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
        ) {
            // Pages are keyed by index, so each page keeps its own item slot.
            items(
                count = current.pages.size,
                key = PdfPagesItemKey({ index, _ -> index }, current.pages),
                contentType = PdfPagesItemContentType(current.pages),
            ) { index ->
                PdfPagesItemContent(current.pages, pageDescription)(this, index)
            }
        }
    }
}

/**
 * Either test is enough, case-insensitively: "report.PDF" sent as "application/octet-stream" still
 * counts as a PDF.
 */
private fun MaterializedAttachment.isPdf(): Boolean =
    mimeType.equals("application/pdf", ignoreCase = true) || fileName.endsWith(".pdf", ignoreCase = true)

/** Each page at twice its size in points, on white. */
private fun renderPdfPages(file: File): List<Bitmap> =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also { bitmap ->
                        bitmap.eraseColor(android.graphics.Color.WHITE)
                        // Null clip and transform scale the page to fill the bitmap. A 612 by 792
                        // point page thus becomes 1224 by 1584 pixels, about 7.8 MB at 4 bytes per
                        // pixel. The white fill shows through where the page has no background.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
