/*
 * Shows the storage settings screen. It reads storage sizes, an error message and two in-progress
 * flags from SettingsViewModel as Compose state. It asks the view model to recompute usage once
 * each time the screen enters composition. It lets the user clear either the media cache or the
 * stored messages. Each clear first opens a confirmation dialog held in local flags, and only the
 * confirm button calls the view model. Size texts show a calculating label until usage is known.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ErrorState
import no_org.com.emailchat.viewmodels.SettingsViewModel

@Composable
fun StorageSettingsView(viewModel: SettingsViewModel) {
    // Each collectAsState subscribes to the view model's flow, so any new emission recomposes the
    // screen with the latest value.
    val storageUsage by viewModel.storageUsage.collectAsState()
    val storageErrorMessage by viewModel.storageErrorMessage.collectAsState()
    val isClearingMediaCache by viewModel.isClearingMediaCache.collectAsState()
    val isClearingMessages by viewModel.isClearingMessages.collectAsState()
    // Dialog visibility lives only in this composition, not in the view model: remember keeps it
    // across recompositions but it resets to false when the screen leaves composition.
    var showClearMessagesAlert by remember { mutableStateOf(false) }
    var showClearMediaAlert by remember { mutableStateOf(false) }
    // Resolved outside the remember blocks below because stringResource is composable and cannot
    // be called inside remember's calculation lambda.
    val calculatingLabel = stringResource(R.string.settings_calculating)
    // Recomputed only when storageUsage changes; if either storageUsage or its totalBytes is null,
    // the calculating label is shown instead of a formatted size.
    val cachedDataText = remember(storageUsage) {
        storageUsage?.totalBytes?.let(::formatSettingsBytes) ?: calculatingLabel
    }
    val messagesText = remember(storageUsage) {
        storageUsage?.messageBytes?.let(::formatSettingsBytes) ?: calculatingLabel
    }
    val mediaText = remember(storageUsage) {
        storageUsage?.mediaBytes?.let(::formatSettingsBytes) ?: calculatingLabel
    }

    // The Unit key makes this run once per entry into composition, so later recompositions do not
    // refresh usage again.
    LaunchedEffect(Unit) {
        viewModel.refreshStorageUsage()
    }

    // Confirming hides the dialog before calling clearMediaCache; dismissing or tapping outside
    // only hides it and clears nothing.
    if (showClearMediaAlert) {
        AlertDialog(
            onDismissRequest = { showClearMediaAlert = false },
            confirmButton = {
                Button(onClick = {
                    showClearMediaAlert = false
                    viewModel.clearMediaCache()
                }) { clearCacheConfirm() }
            },
            dismissButton = { Button(onClick = { showClearMediaAlert = false }) { clearCacheCancel() } },
            title = { clearCacheTitle() },
            text = { clearCacheText() },
        )
    }

    // Same flow as the media dialog, but the confirm button uses the theme's error colour to mark
    // the action as destructive.
    if (showClearMessagesAlert) {
        AlertDialog(
            onDismissRequest = { showClearMessagesAlert = false },
            confirmButton = {
                Button(
                    onClick = {
                        showClearMessagesAlert = false
                        viewModel.clearMessages()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                    ),
                ) { clearMessagesConfirm() }
            },
            dismissButton = { Button(onClick = { showClearMessagesAlert = false }) { clearMessagesCancel() } },
            title = { clearMessagesTitle() },
            text = { clearMessagesText() },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(MaterialTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.settings_cached_data_format, cachedDataText),
            style = MaterialTheme.typography.headlineMedium,
        )
        StorageMetricRow(
            stringResource(R.string.settings_storage_messages_data),
            messagesText,
        )
        StorageMetricRow(
            stringResource(R.string.settings_storage_media),
            mediaText,
        )
        // The error block appears only while the view model holds a non-null message.
        storageErrorMessage?.let { ErrorState(it) }
        // Disabled only while the media cache is being cleared, so the dialog cannot be reopened
        // mid-clear; the label switches to the in-progress text meanwhile.
        Button(
            onClick = { showClearMediaAlert = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isClearingMediaCache,
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(
                text = if (isClearingMediaCache) {
                    stringResource(R.string.settings_clearing_cache)
                } else {
                    stringResource(R.string.settings_clear_cache)
                },
            )
        }
        // Disabled while either clear is running, whereas the media button above checks only its
        // own flag.
        Button(
            onClick = { showClearMessagesAlert = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isClearingMessages && !isClearingMediaCache,
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
            ),
        ) {
            Text(
                text = if (isClearingMessages) {
                    stringResource(R.string.settings_clearing_messages)
                } else {
                    stringResource(R.string.settings_clear_messages)
                },
            )
        }
    }
}

/**
 * Joins title and value with a colon and space, e.g. title "Media" and value "X" give "Media: X".
 */
@Composable
private fun StorageMetricRow(title: String, value: String) {
    Text(
        text = "$title: $value",
        style = MaterialTheme.typography.bodyLarge,
    )
}

// The texts of the two confirmation dialogs above.

@Composable
private fun clearCacheConfirm() = Text(stringResource(R.string.settings_clear_cache_confirm))

@Composable
private fun clearCacheCancel() = Text(stringResource(R.string.action_cancel))

@Composable
private fun clearCacheTitle() = Text(stringResource(R.string.settings_clear_cache_alert_title))

@Composable
private fun clearCacheText() = Text(stringResource(R.string.settings_clear_cache_alert_message))

/**
 * The confirm label reuses the same string as the main clear-messages button, unlike the cache
 * dialog, which has its own confirm string.
 */
@Composable
private fun clearMessagesConfirm() = Text(stringResource(R.string.settings_clear_messages))

@Composable
private fun clearMessagesCancel() = Text(stringResource(R.string.action_cancel))

@Composable
private fun clearMessagesTitle() = Text(stringResource(R.string.settings_clear_messages_alert_title))

@Composable
private fun clearMessagesText() = Text(stringResource(R.string.settings_clear_messages_alert_message))
