/*
 * Shows one image attachment full screen after making sure it is on the device.
 * rememberMaterializedAttachment starts a coroutine keyed on the attachment id, runs the
 * attachment service's getOrDownload on the IO dispatcher inside runCatching, and stores the
 * Result in Compose state. ImageViewerView reads that state on every recomposition: null shows a
 * spinner, a failure shows an error line, and a success draws the local file with Coil and enables
 * the share action. The top bar title stays empty until the attachment has loaded.
 */
package no_org.com.emailchat.ui.views.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.R
import no_org.com.emailchat.services.MaterializedAttachment

/** Full-screen view of an image attachment, downloaded first when it is not on the device. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageViewerView(
    appGraph: AppGraph,
    attachmentId: UUID,
    onBack: () -> Unit,
) {
    // The same context builds Coil's image request and is handed to shareAttachment.
    val context = LocalContext.current
    // Null until the coroutine in rememberMaterializedAttachment finishes; setting it recomposes
    // this screen.
    val loaded = rememberMaterializedAttachment(appGraph, attachmentId)
    // getOrNull turns a failure into null, so attachment is null both while loading and after an
    // error; the when below tells these apart through loaded.
    val attachment = loaded?.getOrNull()
    // stringResource can only be called while composing, not inside the click lambda, so the title
    // is resolved here and captured by the share button.
    val shareTitle = stringResource(R.string.image_viewer_share_sheet_title)
    Scaffold(
        containerColor = Color.Black,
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
                        // The share button exists only after a successful load, so shareAttachment
                        // is always given a materialized attachment.
                        IconButton(onClick = { shareAttachment(context, attachment, shareTitle) }) {
                            Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.action_share))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Order matters: loaded is checked first, because attachment is also null while the
            // download is still running.
            when {
                // Still loading: the Result has not been set yet.
                loaded == null -> CircularProgressIndicator(color = Color.White)
                // runCatching caught an exception from getOrDownload; only a fixed message is
                // shown, not the exception.
                attachment == null -> Text(stringResource(R.string.image_viewer_load_error), color = Color.White)
                else -> AsyncImage(
                    model = ImageRequest.Builder(context).data(File(attachment.localPath)).build(),
                    contentDescription = attachment.fileName,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

/**
 * The attachment on the device, downloaded first when needed: null while loading, then the
 * outcome.
 */
@Composable
internal fun rememberMaterializedAttachment(appGraph: AppGraph, attachmentId: UUID): Result<MaterializedAttachment>? {
    // Keyed on attachmentId, so a new id starts again from null and shows the spinner instead of
    // the previous image.
    var result by remember(attachmentId) { mutableStateOf<Result<MaterializedAttachment>?>(null) }
    // The effect restarts when attachmentId changes, and Compose cancels the earlier coroutine
    // when the key changes or the screen leaves composition.
    LaunchedEffect(attachmentId) {
        result = runCatching {
            // The download or disk work runs on the IO dispatcher, so it does not block the main
            // thread that composes the screen.
            withContext(Dispatchers.IO) { appGraph.attachmentService.getOrDownload(attachmentId) }
        }
    }
    // The caller sees null first, then one Result per attachment id.
    return result
}
