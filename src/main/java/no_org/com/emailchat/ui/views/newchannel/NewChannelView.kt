/*
 * Runs the new-channel form on top of NewChannelViewModel. Each field and the switch show values
 * from one uiState snapshot and send every change straight to a view-model setter. The new state
 * then flows back through collectAsState. The create button is enabled only by the state's
 * canCreate, and it shows a spinner while isLoading is set. Navigation happens only through the
 * view model's events flow, which this screen collects for as long as it is shown.
 */
package no_org.com.emailchat.ui.views.newchannel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.UUID
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ErrorState
import no_org.com.emailchat.viewmodels.NewChannelViewModel

/**
 * Channel creation screen: name, description and the public switch, then the create button.
 * Hands the new channel's conversation id to [onChannelCreated] when [NewChannelViewModel] emits
 * [NewChannelViewModel.NavEvent.OpenConversation].
 */
@Composable
fun NewChannelView(
    viewModel: NewChannelViewModel,
    onChannelCreated: (UUID) -> Unit,
) {
    // Every field below reads from this one state value, so the form recomposes as a whole
    // whenever the view model emits.
    val state by viewModel.uiState.collectAsState()
    // Theme spacing tokens shared by the padding and the gaps between children.
    val spacing = MaterialTheme.spacing

    // Keyed on Unit, so the collector starts once when the screen enters composition.
    LaunchedEffect(Unit) {
        // collect suspends for the life of the composition and stops when the screen leaves it.
        // Each OpenConversation event is forwarded to onChannelCreated.
        viewModel.events.collect { event ->
            when (event) {
                is NewChannelViewModel.NavEvent.OpenConversation -> onChannelCreated(event.conversationId)
            }
        }
    }

    // spacedBy puts spacing.md between each child, including the weighted spacer that pushes the
    // button down.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        Text(
            text = stringResource(R.string.new_channel_title),
            style = MaterialTheme.typography.headlineSmall,
        )

        // A controlled field: typed text appears only once setName has updated state.name.
        OutlinedTextField(
            value = state.name,
            onValueChange = viewModel::setName,
            label = { Text(text = stringResource(R.string.new_channel_name_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )

        // Not singleLine, so the description can wrap over several lines.
        OutlinedTextField(
            value = state.description,
            onValueChange = viewModel::setDescription,
            label = { Text(text = stringResource(R.string.new_channel_description_placeholder)) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width the switch does not need, so the switch
            // sits at the right edge.
            Text(
                text = stringResource(R.string.new_channel_public_toggle),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f),
            )
            // setPublic receives the switch's new checked value; the footer text below follows
            // state.isPublic.
            Switch(checked = state.isPublic, onCheckedChange = viewModel::setPublic)
        }
        // The footer says what the switch means for people who open the invite link.
        Text(
            text = stringResource(
                if (state.isPublic) R.string.new_channel_public_footer else R.string.new_channel_private_footer
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Shown only while state.error is non-null, between the form and the spacer.
        state.error?.let { ErrorState(message = it) }

        // Pins the create button to the bottom of the screen.
        Spacer(modifier = Modifier.weight(1f))

        // Whether the button can be pressed is decided only by the view model's canCreate.
        Button(
            onClick = viewModel::createChannel,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.canCreate,
            shape = MaterialTheme.shapes.medium,
        ) {
            // While isLoading is set, the label is replaced by a small spinner that fits the
            // button's height.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(text = stringResource(R.string.new_channel_create_button))
            }
        }
    }
}
