/*
 * Shows the state of the first mail sync: a failure screen with a retry action when the status has
 * failed, and otherwise a centered spinner, a title, a description for the current phase, a
 * progress bar and a closing line of text. The composable reads only the InitialSyncStatus it is
 * given, and the private extension at the bottom picks the description text for each SyncPhase.
 */
package no_org.com.emailchat.ui.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.services.InitialSyncStatus
import no_org.com.emailchat.services.SyncPhase
import no_org.com.emailchat.ui.theme.spacing

/**
 * Initial-sync progress (or error UI). [modifier] is applied to the progress [Column],
 * or to [EmptyState] on failure.
 */
@Composable
fun InitialSyncStatusView(
    status: InitialSyncStatus,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The failed case returns early, so the progress column is never drawn together with the
    // error; the status's errorMessage becomes the subtitle, and the retry button calls onRetry.
    if (status.isFailed) {
        EmptyState(
            icon = Icons.Filled.Refresh,
            title = stringResource(R.string.initial_sync_failed),
            subtitle = status.errorMessage,
            modifier = modifier,
            actionLabel = stringResource(R.string.action_retry),
            onAction = onRetry,
        )
        return
    }

    val spacing = MaterialTheme.spacing
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.xl, vertical = spacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        // With no progress argument this spinner is indeterminate and keeps turning whatever the
        // status says; the linear bar below shows the actual fraction.
        CircularProgressIndicator()
        Text(
            text = stringResource(R.string.initial_sync_inline_title),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        // This is the only line whose text changes while the sync runs, chosen by phase through
        // inlineDescriptionRes.
        Text(
            text = stringResource(status.phase.inlineDescriptionRes()),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // The progress is clamped before it is converted to Float, so a value of 1.3 shows a full
        // bar and -0.2 an empty one instead of going past either end.
        LinearProgressIndicator(
            progress = { status.progress.coerceIn(0.0, 1.0).toFloat() },
            modifier = Modifier.widthIn(max = 220.dp),
        )
        Text(
            text = stringResource(R.string.initial_sync_inline_subtitle),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The when has no else branch, so every SyncPhase must be listed here for the code to compile.
 */
private fun SyncPhase.inlineDescriptionRes(): Int = when (this) {
    SyncPhase.NOT_STARTED -> R.string.initial_sync_preparing
    SyncPhase.FETCHING_FOLDERS -> R.string.initial_sync_connecting
    SyncPhase.SYNCING_MESSAGES -> R.string.initial_sync_downloading
    SyncPhase.REIDENTIFYING_GROUPS -> R.string.initial_sync_reidentifying_groups
    SyncPhase.COMPLETED -> R.string.initial_sync_complete
    SyncPhase.FAILED -> R.string.initial_sync_failed
}
