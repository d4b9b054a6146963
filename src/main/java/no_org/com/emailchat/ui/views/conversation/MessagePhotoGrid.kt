/*
 * Renders a run of image attachments as a compact grid whose arrangement depends on how many there
 * are. MessagePhotoGrid picks one of four layout composables by count, and each one splits its
 * space with rows, columns and weights and hands every tile to PhotoCell. Each tile gets the
 * download state looked up by that photo's id. PhotoCell shows the local file when one exists and
 * falls back to the stored thumbnail after a load error, which it tracks in remembered state. It
 * then draws a progress or error overlay from the download state and reports taps by photo id
 * through onTap.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.io.File
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.viewmodels.AttachmentDownloadUiState

/**
 * Photo grid for consecutive image attachments.
 *
 * | Count | Layout                                              |
 * |-------|-----------------------------------------------------|
 * | 1     | Full-width image (fixed 4:3 aspect)                 |
 * | 2     | Side-by-side equal halves                           |
 * | 3     | 1 large left + 2 stacked right                      |
 * | 4+    | 2×2 grid; images beyond 4 show "+N" overlay         |
 *
 * Images are loaded via Coil.
 */
@Composable
fun MessagePhotoGrid(
    photos: List<AttachmentSummarySnapshot>,
    downloadStates: Map<UUID, AttachmentDownloadUiState>,
    onTap: (UUID) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without this early return an empty list would fall into the else branch, and
    // FourOrMorePhotos would index displayed[0] out of range.
    if (photos.isEmpty()) return
    when (photos.size) {
        // The map lookup returns null when there is no entry for this id, and PhotoCell then draws
        // no overlay.
        1 -> SinglePhoto(photos[0], downloadStates[photos[0].id], onTap, modifier)
        2 -> TwoPhotos(photos, downloadStates, onTap, modifier)
        3 -> ThreePhotos(photos, downloadStates, onTap, modifier)
        else -> FourOrMorePhotos(photos, downloadStates, onTap, modifier)
    }
}

// ── Layout variants ───────────────────────────────────────────────────────────

@Composable
private fun SinglePhoto(
    p: AttachmentSummarySnapshot,
    state: AttachmentDownloadUiState?,
    onTap: (UUID) -> Unit,
    modifier: Modifier,
) {
    // The width fills the parent and the height follows the 4:3 ratio, so a 320dp-wide bubble
    // gives a 240dp-tall image.
    PhotoCell(
        photo = p,
        state = state,
        onTap = onTap,
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f),
    )
}

@Composable
private fun TwoPhotos(
    photos: List<AttachmentSummarySnapshot>,
    states: Map<UUID, AttachmentDownloadUiState>,
    onTap: (UUID) -> Unit,
    modifier: Modifier,
) {
    // An aspect ratio of 2 makes the height half the width. For example, 320dp wide gives 160dp
    // tall, and the 2dp gap leaves two cells of 159dp each, so they come out nearly square.
    Row(
        modifier = modifier.fillMaxWidth().aspectRatio(2f),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // This branch is reached only when the list size is exactly 2, so the loop always emits
        // two equally weighted cells.
        photos.forEach { photo ->
            PhotoCell(
                photo = photo,
                state = states[photo.id],
                onTap = onTap,
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
        }
    }
}

@Composable
private fun ThreePhotos(
    photos: List<AttachmentSummarySnapshot>,
    states: Map<UUID, AttachmentDownloadUiState>,
    onTap: (UUID) -> Unit,
    modifier: Modifier,
) {
    // An aspect ratio of 1.5 sets the height to two thirds of the width. For example, 300dp wide
    // gives 200dp tall: the left cell is 149×200dp and each right cell about 149×99dp after the
    // 2dp gaps.
    Row(
        modifier = modifier.fillMaxWidth().aspectRatio(1.5f),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Large left image
        PhotoCell(
            photo = photos[0],
            state = states[photos[0].id],
            onTap = onTap,
            modifier = Modifier.weight(1f).fillMaxSize(),
        )
        // Two stacked images on right
        Column(
            modifier = Modifier.weight(1f).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Inside the Column, weight(1f) on both cells splits the height equally between the
            // two stacked images.
            PhotoCell(
                photo = photos[1],
                state = states[photos[1].id],
                onTap = onTap,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            PhotoCell(
                photo = photos[2],
                state = states[photos[2].id],
                onTap = onTap,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
    }
}

@Composable
private fun FourOrMorePhotos(
    photos: List<AttachmentSummarySnapshot>,
    states: Map<UUID, AttachmentDownloadUiState>,
    onTap: (UUID) -> Unit,
    modifier: Modifier,
) {
    // At most four tiles are drawn. With exactly four photos the list is unchanged and no overlay
    // appears.
    val displayed = photos.take(4)
    // For example, 7 photos give overflow 3 and the label "+3". With 4 photos the result is 0,
    // which suppresses the overlay.
    val overflow = photos.size - 4  // > 0 only for 5+ photos

    // The square outer Column holds two equally weighted rows of two equally weighted cells, so
    // each tile is roughly a quarter of the square minus the 2dp gaps.
    Column(
        modifier = modifier.fillMaxWidth().aspectRatio(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PhotoCell(
                photo = displayed[0],
                state = states[displayed[0].id],
                onTap = onTap,
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
            PhotoCell(
                photo = displayed[1],
                state = states[displayed[1].id],
                onTap = onTap,
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PhotoCell(
                photo = displayed[2],
                state = states[displayed[2].id],
                onTap = onTap,
                modifier = Modifier.weight(1f).fillMaxSize(),
            )
            // Last cell — shows "+N" overlay when there are more than 4
            Box(
                modifier = Modifier.weight(1f).fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fourth image is placed first inside the Box so that the overflow layer drawn
                // after it sits on top.
                PhotoCell(
                    photo = displayed[3],
                    state = states[displayed[3].id],
                    onTap = onTap,
                    modifier = Modifier.fillMaxSize(),
                )
                if (overflow > 0) {
                    // A semi-transparent scrim dims the fourth image so the count text stays
                    // readable over any picture.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "+$overflow",
                            color = MaterialTheme.colorScheme.inverseOnSurface,
                            style = MaterialTheme.typography.titleLarge,
                        )
                    }
                }
            }
        }
    }
}

// ── Individual photo cell ─────────────────────────────────────────────────────

@Composable
private fun PhotoCell(
    photo: AttachmentSummarySnapshot,
    state: AttachmentDownloadUiState?,
    onTap: (UUID) -> Unit,
    modifier: Modifier,
) {
    // The context is needed to build the Coil ImageRequest below.
    val context = LocalContext.current
    // Track load error so we can fall back to thumbnail on file read failure.
    var loadFailed by remember(photo.id, photo.localPath) { mutableStateOf(false) }
    // Prefer local file path (full resolution); fall back to stored thumbnail on error.
    val imageData: Any? = if (photo.localPath != null && !loadFailed) {
        // When this file cannot be read, the onError callback sets loadFailed, and recomposition
        // then switches to thumbnailData. Because the remember is keyed on id and localPath, a new
        // path resets the flag and the full file is tried again.
        File(photo.localPath)
    } else {
        // This may be null when no thumbnail is stored, and that leads to the text placeholder
        // below.
        photo.thumbnailData
    }

    // The clip comes before background and clickable, so the rounded 8dp corners bound both the
    // fill colour and the children. A tap anywhere on the cell passes this photo's id to onTap.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable { onTap(photo.id) },
        contentAlignment = Alignment.TopStart,
    ) {
        // imageData is null only when there is no usable local path and no thumbnail.
        if (imageData != null) {
            // Crop fills the cell and trims whatever does not fit its aspect ratio. If the
            // thumbnail itself fails, loadFailed is already true and stays true, so there is no
            // further fallback and the surfaceVariant background shows through.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(imageData)
                    .crossfade(true)
                    .build(),
                contentDescription = photo.fileName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { loadFailed = true },
            )
        } else {
            // No data available yet — placeholder
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // This generic image label appears while nothing can be loaded, and the background
                // colour marks the tile area.
                Text(
                    text = stringResource(R.string.attachment_type_image),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        // Download progress / error overlay
        when (state) {
            is AttachmentDownloadUiState.Downloading -> {
                // The progress overlay is drawn after the image inside the same Box, so it covers
                // it with a light scrim and a centred spinner.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        strokeWidth = 2.dp,
                    )
                }
            }
            is AttachmentDownloadUiState.Error -> {
                // Any Error state tints the whole cell with errorContainer. The cell stays
                // clickable, so a tap still calls onTap with the photo id, and what that tap does
                // is up to the caller.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.attachment_tap_to_retry),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            else -> Unit
        }
    }
}
