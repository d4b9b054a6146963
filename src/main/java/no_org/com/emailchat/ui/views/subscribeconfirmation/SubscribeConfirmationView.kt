/*
 * Shows a confirmation screen for joining a channel from an invite. The view model is asked to
 * load the invite's details, and its UI state flow then drives everything shown: the channel name,
 * whether it is public, the admin address, and a status line that follows the subscribe state. The
 * buttons at the bottom change with that state. Idle and failed states offer confirm (or retry)
 * and cancel, subscribing shows a disabled progress button, and a finished subscription offers to
 * open the conversation through the caller's callback.
 */
package no_org.com.emailchat.ui.views.subscribeconfirmation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import no_org.com.emailchat.R
import no_org.com.emailchat.services.ChannelInviteTarget
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.viewmodels.SubscribeConfirmationViewModel
import no_org.com.emailchat.viewmodels.SubscribeState
import java.util.UUID

@Composable
fun SubscribeConfirmationView(
    viewModel: SubscribeConfirmationViewModel,
    invite: ChannelInviteTarget,
    onOpenChannel: (conversationId: UUID) -> Unit,
    onCancel: () -> Unit,
) {
    // Keyed on invite, so the load runs when the screen first composes and again only if a
    // different invite is passed in. Recompositions caused by state changes do not repeat it.
    LaunchedEffect(invite) {
        viewModel.loadInviteTargetState(invite)
    }

    // collectAsState turns the view model's flow into Compose state, so each new uiState
    // recomposes the screen. state is read once here, so the status text and the button branch
    // below always judge the same value.
    val uiState by viewModel.uiState.collectAsState()
    val state = uiState.subscribeState
    val spacing = MaterialTheme.spacing

    Column(
        modifier = Modifier.fillMaxSize().padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.lg),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
            Text(
                text = stringResource(R.string.subscribe_join_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = uiState.channelName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // isPublic also decides the wording further down. A public channel says it is
            // subscribed, while a private one says a request was sent.
            Text(
                text = stringResource(
                    if (uiState.isPublic) R.string.subscribe_public_channel
                    else R.string.subscribe_private_channel
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        HorizontalDivider()

        Column(verticalArrangement = Arrangement.spacedBy(spacing.xs)) {
            Text(
                text = stringResource(R.string.subscribe_admin_section),
                style = MaterialTheme.typography.labelMedium,
            )
            // A blank admin email shows the unknown-sender text instead. The same blank check
            // disables the confirm button below, so no subscription can start while the email is
            // blank.
            Text(
                text = uiState.adminEmail.ifBlank { stringResource(R.string.sender_unknown) },
                style = MaterialTheme.typography.bodyLarge,
            )
        }

        // Picks the status line from the subscribe state. Only Error carries its own text, and
        // Subscribed and AlreadySubscribed carry the conversation id used by the open button.
        when (state) {
            SubscribeState.Idle -> {
                Text(
                    text = if (uiState.isPublic) {
                        stringResource(R.string.subscribe_with_account)
                    } else {
                        stringResource(R.string.subscribe_private_description)
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            SubscribeState.Subscribing -> {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    CircularProgressIndicator()
                    Text(
                        text = stringResource(R.string.subscribe_subscribing),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            is SubscribeState.Subscribed -> {
                // For a private channel, Subscribed is worded as a sent request rather than a
                // completed join. The open-channel button is still offered with its conversation
                // id.
                Text(
                    text = if (uiState.isPublic) {
                        stringResource(R.string.subscribe_subscribed)
                    } else {
                        stringResource(R.string.subscribe_request_sent)
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            is SubscribeState.AlreadySubscribed -> {
                Text(
                    text = stringResource(R.string.subscribe_already_subscribed),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            is SubscribeState.Error -> {
                // The message comes straight from the Error state rather than from a string
                // resource, so its language and wording are set wherever the error was made.
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }

        // The weighted spacer takes the height left over in the full-size column, which pushes the
        // buttons to the bottom of the screen.
        Spacer(Modifier.weight(1f))

        // Idle and Error share the confirm and cancel pair. In the Error state only the label
        // changes to retry, and a click calls confirmSubscription again.
        if (state == SubscribeState.Idle || state is SubscribeState.Error) {
            Button(
                onClick = { viewModel.confirmSubscription() },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                enabled = uiState.adminEmail.isNotBlank(),
            ) {
                Text(
                    text = stringResource(
                        if (state is SubscribeState.Error) R.string.action_retry
                        else R.string.subscribe_button_title
                    )
                )
            }
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) {
                Text(stringResource(R.string.action_cancel))
            }
        } else {
            if (state != SubscribeState.Subscribing) {
                // Takes the id from Subscribed when state is that type, and otherwise from
                // AlreadySubscribed. For example, a Subscribed state yields its own
                // conversationId, and the else branch is never reached for it.
                val conversationId = (state as? SubscribeState.Subscribed)?.conversationId
                    ?: (state as SubscribeState.AlreadySubscribed).conversationId
                Button(
                    onClick = { onOpenChannel(conversationId) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text(stringResource(R.string.subscribe_open_channel))
                }
            } else {
                // While subscribing, the button has an empty onClick and is disabled, so taps do
                // nothing. No cancel button is shown in this state.
                Button(
                    onClick = {},
                    enabled = false,
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text(stringResource(R.string.subscribe_subscribing))
                }
            }
        }
    }
}
