/*
 * Shows a conversation's shared attachments as a header, a two-tab row and the selected tab's
 * content. Snapshots are split into images and everything else. The selected tab lives in
 * remembered local state, and an effect moves it away from a tab that has become empty. The photos
 * tab draws a three-column grid of tiles and the files tab draws a list of rows. Each tap passes
 * the attachment's id to the caller's image or file callback. The private helpers at the end build
 * each file row's icon label, tint and "type · size" line.
 */
package no_org.com.emailchat.ui.views.conversation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.ui.util.formatFileSize
import no_org.com.emailchat.ui.views.shared.EmptyState

@Composable
fun ConversationSharedMediaSection(
    attachments: List<AttachmentSummarySnapshot>,
    onOpenImage: (UUID) -> Unit,
    onOpenFile: (UUID) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only IMAGE goes to the photo grid; audio, video and every other type land in the files list.
    val images = attachments.filter { it.type == AttachmentType.IMAGE }
    val files = attachments.filter { it.type != AttachmentType.IMAGE }

    // Starts on PHOTOS and is kept across recompositions, so a tab the user picks survives as long
    // as the emptiness of both lists stays the same.
    var selectedTab by remember { mutableStateOf(SharedMediaTab.PHOTOS) }

    // Keyed on the two emptiness flags rather than the lists, so it reruns only when a list flips
    // between empty and non-empty. Example: no images and two files moves PHOTOS to FILES. If both
    // lists are empty, or the current tab still has items, the selection is left alone.
    LaunchedEffect(images.isEmpty(), files.isEmpty()) {
        selectedTab =
            when {
                selectedTab == SharedMediaTab.PHOTOS && images.isEmpty() && files.isNotEmpty() ->
                    SharedMediaTab.FILES
                selectedTab == SharedMediaTab.FILES && files.isEmpty() && images.isNotEmpty() ->
                    SharedMediaTab.PHOTOS
                else -> selectedTab
            }
    }

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Text(
            stringResource(R.string.dm_info_shared_media_section),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )

        // The indicator uses the enum ordinal, so the two Tab calls below must appear in the same
        // order as SharedMediaTab declares its constants.
        TabRow(
            selectedTabIndex = selectedTab.ordinal
        ) {
            Tab(
                selected = selectedTab == SharedMediaTab.PHOTOS,
                onClick = { selectedTab = SharedMediaTab.PHOTOS },
                text = { TabLabelPhotos(images) }
            )
            Tab(
                selected = selectedTab == SharedMediaTab.FILES,
                onClick = { selectedTab = SharedMediaTab.FILES },
                text = { TabLabelFiles(files) }
            )
        }

        when (selectedTab) {
            SharedMediaTab.PHOTOS -> PhotosTab(
                list = images,
                onOpen = onOpenImage
            )
            SharedMediaTab.FILES -> FilesTab(
                list = files,
                onOpen = onOpenFile
            )
        }
    }
}

@Composable
private fun PhotosTab(
    list: List<AttachmentSummarySnapshot>,
    onOpen: (UUID) -> Unit
) {
    // An empty list shows the photo empty state and returns before any grid layout is built.
    if (list.isEmpty()) {
        SharedMediaEmptyState(
            title = stringResource(R.string.dm_info_shared_media_photos_empty_title),
            subtitle = stringResource(R.string.dm_info_shared_media_photos_empty_subtitle)
        )
        return
    }
    val columns = 3
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Splits the list into rows of three, so seven images give rows of 3, 3 and 1.
        list.chunked(columns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { attachment ->
                    PhotoTile(
                        snapshot = attachment,
                        onClick = { onOpen(attachment.id) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Pads a short last row with weighted square spacers so its tiles keep the same
                // width as full rows. Seven images leave one tile and two spacers in the last row.
                repeat(columns - row.size) {
                    Box(Modifier.weight(1f).aspectRatio(1f))
                }
            }
        }
    }
}

@Composable
private fun PhotoTile(
    snapshot: AttachmentSummarySnapshot,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val localPathKey = snapshot.localPath
    // Keyed on id and path, so the failure flag resets when this tile shows another attachment or
    // its local path changes.
    var loadFailed by remember(snapshot.id, localPathKey) { mutableStateOf(false) }
    // Prefers the local file, falls back to the thumbnail bytes once the file has failed or when
    // there is no path, and uses null (placeholder text) when neither exists.
    val imageModel: Any? =
        when {
            localPathKey != null && !loadFailed -> File(localPathKey)
            snapshot.thumbnailData != null -> snapshot.thumbnailData
            else -> null
        }

    Box(
        modifier =
            modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        if (imageModel != null) {
            // A failed file load sets loadFailed and recomposes with the thumbnail as the model.
            // If the thumbnail also fails, the flag is already true and the tile keeps its surface
            // background.
            AsyncImage(
                model =
                    ImageRequest.Builder(context)
                        .data(imageModel)
                        .crossfade(true)
                        .build(),
                contentDescription = snapshot.fileName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { loadFailed = true }
            )
        } else {
            // Shown only when there is neither a local path nor thumbnail data.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.attachment_type_image),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
private fun FilesTab(
    list: List<AttachmentSummarySnapshot>,
    onOpen: (UUID) -> Unit
) {
    // An empty list shows the files empty state and returns before the column is built.
    if (list.isEmpty()) {
        SharedMediaEmptyState(
            title = stringResource(R.string.dm_info_shared_media_files_empty_title),
            subtitle = stringResource(R.string.dm_info_shared_media_files_empty_subtitle)
        )
        return
    }
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each row's click closes over its own attachment id and forwards it to onOpen.
        list.forEach { attachment ->
            SharedFileRow(
                snapshot = attachment,
                onClick = { onOpen(attachment.id) }
            )
        }
    }
}

@Composable
private fun SharedFileRow(
    snapshot: AttachmentSummarySnapshot,
    onClick: () -> Unit
) {
    // These strings are resolved here because metadataLine is a plain function and cannot call
    // stringResource itself.
    val defaultFileName = stringResource(R.string.composer_attachment_default)
    val kindImage = stringResource(R.string.attachment_type_image)
    val kindAudio = stringResource(R.string.attachment_type_audio)
    val kindVideo = stringResource(R.string.attachment_type_video)
    val kindFile = stringResource(R.string.attachment_type_file)
    val unknownSize = stringResource(R.string.file_size_unknown)
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 42dp badge tinted by type, holding the short extension or type label from
        // fileIconLabel.
        Box(
            modifier =
                Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(fileIconBackground(snapshot)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                fileIconLabel(snapshot),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
        }
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // A blank file name falls back to the default attachment label, so the row never shows
            // an empty title.
            Text(
                snapshot.fileName.ifBlank { defaultFileName },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                metadataLine(
                    snapshot,
                    kindImage,
                    kindAudio,
                    kindVideo,
                    kindFile,
                    unknownSize
                ),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun SharedMediaEmptyState(
    title: String,
    subtitle: String
) {
    EmptyState(
        icon = Icons.Filled.PermMedia,
        title = title,
        subtitle = subtitle
    )
}

/**
 * Takes the text after the last dot, cut to four characters, in upper case. For example,
 * "report.docx" gives "DOCX", "archive.tar.gz" gives "GZ" and "data.parquet" gives "PARQ". A name
 * with no dot, or one ending in a dot, gives an empty string and falls through to the type-based
 * label.
 */
private fun fileIconLabel(file: AttachmentSummarySnapshot): String {
    val ext = file.fileName.substringAfterLast('.', "").take(4)
    if (ext.isNotBlank()) return ext.uppercase(Locale.US)
    // Other types fall back to a MIME check, so a dotless file with mimeType "application/pdf" is
    // labelled "PDF" and anything else "FILE".
    return when (file.type) {
        AttachmentType.AUDIO -> "AUD"
        AttachmentType.VIDEO -> "VID"
        AttachmentType.IMAGE -> "IMG"
        else -> if (file.mimeType.contains("pdf")) "PDF" else "FILE"
    }
}

/**
 * Each colour is ARGB with alpha 0x33 (about 20% opacity), so the badge is a light tint behind the
 * primary-coloured label. Every type other than audio, video and image shares the last colour.
 */
private fun fileIconBackground(file: AttachmentSummarySnapshot): Color =
    when (file.type) {
        AttachmentType.AUDIO -> Color(0x33FF9800)
        AttachmentType.VIDEO -> Color(0x33E53935)
        AttachmentType.IMAGE -> Color(0x3343A047)
        else -> Color(0x331E88E5)
    }

/**
 * Builds the one-line subtitle from the type label and size, using strings passed in by the
 * caller.
 */
private fun metadataLine(
    file: AttachmentSummarySnapshot,
    kindImage: String,
    kindAudio: String,
    kindVideo: String,
    kindFile: String,
    unknownSize: String
): String {
    // Unlike fileIconLabel, the extension here is not cut to four characters, so "data.parquet"
    // gives "PARQUET". A dotless name falls back to the generic file label.
    val typeLabel =
        when (file.type) {
            AttachmentType.IMAGE -> kindImage
            AttachmentType.AUDIO -> kindAudio
            AttachmentType.VIDEO -> kindVideo
            else ->
                file.fileName.substringAfterLast('.', "").uppercase(Locale.US).ifBlank { kindFile }
        }
    // A size of zero or less counts as unknown, so a 0-byte PDF reads as the PDF label, a middle
    // dot and the unknown-size string.
    val size = if (file.fileSize > 0L) formatFileSize(file.fileSize) else unknownSize
    // The type label and size are always joined by a spaced middle dot.
    return "$typeLabel · $size"
}
