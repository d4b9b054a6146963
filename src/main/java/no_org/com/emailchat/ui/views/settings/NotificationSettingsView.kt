/*
 * Renders the notification settings screen as one scrolling list driven by two state flows from
 * the view model: a permission flag and the muted conversations. The first item shows either a
 * confirmation line or an explanation with a button that sends the user to the system settings
 * through the view model. The muted section appears only when that list has entries, and each row
 * passes its conversation id back to the view model to unmute it.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.viewmodels.NotificationSettingsViewModel

@Composable
fun NotificationSettingsView(
    viewModel: NotificationSettingsViewModel,
) {
    // Each emission from either flow recomposes the screen, so the permission text and the rows
    // follow whatever the view model publishes next.
    val hasPermission by viewModel.hasPermission.collectAsState()
    val mutedConversations by viewModel.mutedConversations.collectAsState()
    val spacing = MaterialTheme.spacing

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        item {
            // A false flag swaps the single line for a column with the explanation and the
            // settings button.
            if (hasPermission) {
                Text(
                    text = stringResource(R.string.settings_notifications_enabled),
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
                    Text(
                        text = stringResource(R.string.settings_notifications_disabled),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Button(
                        onClick = { viewModel.navigateToOsSettings() },
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        Text(stringResource(R.string.settings_open_system_settings))
                    }
                }
            }
        }

        // The header and the rows are skipped together, so an empty list shows no heading without
        // entries.
        if (mutedConversations.isNotEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.settings_muted_conversations_section),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Keys must be unique within the list, so each id keeps its row's identity when
            // another conversation is removed.
            items(mutedConversations, key = { it.id }) { conv ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Title wins, then subject, then the fallback string; with a null title and
                    // subject "Lunch", the row shows "Lunch".
                    Text(
                        text = conv.title ?: conv.subject ?: stringResource(R.string.conversation_fallback_title),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.width(spacing.sm))
                    TextButton(onClick = { viewModel.unmuteConversation(conv.id) }) {
                        Text(stringResource(R.string.action_unmute))
                    }
                }
            }
        }
    }
}
