/*
 * Lays out a message's file attachments as a vertical list of tappable rows, each with an icon
 * tile, the file name and one detail line. The caller passes the attachments and a map of download
 * states keyed by attachment id. Each row looks up its own state, and an id with no entry is drawn
 * as an idle file with its size. Taps go straight back to the caller through the one callback, so
 * no row keeps state of its own.
 */
package no_org.com.emailchat.ui.views.conversation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.ui.util.formatFileSize
import no_org.com.emailchat.viewmodels.AttachmentDownloadUiState

/**
 * The non-image attachments of a message bubble, one row each: name, size or download state. A tap
 * reports the attachment's id, also while an error is shown, so the tap retries the download.
 */
@Composable
fun MessageFileList(
    attachments: List<AttachmentSummarySnapshot>,
    attachmentStates: Map<UUID, AttachmentDownloadUiState>,
    onAttachmentTap: (UUID) -> Unit,
    textColor: Color,
    modifier: Modifier = Modifier,
) {
    // Rows are 4dp apart and span the full width the bubble gives the list.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Rows follow the order of the list. A state map with no entry for an id hands the row
        // null, which draws it as idle.
        attachments.forEach { attachment ->
            MessageFileRow(
                attachment = attachment,
                state = attachmentStates[attachment.id],
                onTap = onAttachmentTap,
                textColor = textColor,
            )
        }
    }
}

/**
 * One attachment row: a 36dp icon tile, then the name over a small detail line, all of it one
 * click target.
 */
@Composable
private fun MessageFileRow(
    attachment: AttachmentSummarySnapshot,
    state: AttachmentDownloadUiState?,
    onTap: (UUID) -> Unit,
    textColor: Color,
) {
    // Downloading and Error take over the detail line; any other state, null included, shows the
    // size. A size of 0 or below counts as unknown, so 0L shows the unknown-size text, not a
    // formatted zero.
    val detail = when (state) {
        is AttachmentDownloadUiState.Downloading -> stringResource(R.string.attachment_status_downloading)
        is AttachmentDownloadUiState.Error -> stringResource(R.string.attachment_status_error_format, state.message)
        else -> if (attachment.fileSize > 0L) {
            formatFileSize(attachment.fileSize)
        } else {
            stringResource(R.string.file_size_unknown)
        }
    }
    // Clip comes before clickable so the press ripple keeps the rounded corners. Padding comes
    // after it, so the padded strip is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable { onTap(attachment.id) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile is tinted from the text color at 12% alpha, so it matches whatever bubble color
        // the caller draws on.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(textColor.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Only Downloading swaps the file icon for a spinner. An Error row shows the plain
            // icon again next to its red detail text.
            if (state is AttachmentDownloadUiState.Downloading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = textColor, strokeWidth = 2.dp)
            } else {
                Icon(Icons.AutoMirrored.Filled.InsertDriveFile, contentDescription = null, tint = textColor)
            }
        }
        // Weight 1 gives the text column the rest of the row, so a long name is cut with an
        // ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            // A blank or whitespace-only name falls back to the default attachment label.
            Text(
                text = attachment.fileName.ifBlank { stringResource(R.string.composer_attachment_default) },
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only the Error state draws the detail in the theme's error color; the others use the
            // bubble text color.
            Text(
                text = detail,
                color = if (state is AttachmentDownloadUiState.Error) MaterialTheme.colorScheme.error else textColor,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
