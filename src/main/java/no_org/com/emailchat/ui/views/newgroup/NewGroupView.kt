/*
 * Shows the group creation form from the view model's state and reports what the user does back to
 * it. The form fields are rebuilt from each emitted state. Title edits go to setTitle, and the
 * create button calls createGroup. The Add members button and navigation are handed to the
 * caller's callbacks. Navigation is driven by a separate one-shot event stream rather than by
 * state, so an event is consumed once and not replayed on recomposition.
 */
package no_org.com.emailchat.ui.views.newgroup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ErrorState
import no_org.com.emailchat.viewmodels.NewGroupViewModel
import java.util.UUID

/**
 * Group creation screen: a title field, the number of selected members,
 * a button to add members and a button to create the group. Navigates to
 * the new conversation when [NewGroupViewModel] emits
 * [NewGroupViewModel.NavEvent.OpenConversation].
 */
@Composable
fun NewGroupView(
    viewModel: NewGroupViewModel,
    onAddMembers: () -> Unit,
    onOpenConversation: (UUID) -> Unit,
) {
    // Each new uiState emission recomposes the screen, so every field below reflects the latest
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    val spacing = MaterialTheme.spacing

    // Keyed on Unit, so the collector starts once when the screen enters composition and is
    // cancelled when it leaves. Recomposition never restarts it, so it keeps the
    // onOpenConversation captured at launch.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is NewGroupViewModel.NavEvent.OpenConversation -> onOpenConversation(event.conversationId)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        Text(
            text = stringResource(R.string.new_group_title),
            style = MaterialTheme.typography.headlineSmall,
        )

        OutlinedTextField(
            value = state.title,
            onValueChange = viewModel::setTitle,
            label = { Text(text = stringResource(R.string.new_group_name_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )

        // With three members selected, the format resource receives 3 as its argument. With none
        // selected, a fixed string replaces the count.
        Text(
            text = if (state.selectedEmails.isEmpty()) {
                stringResource(R.string.new_group_no_members)
            } else {
                stringResource(
                    R.string.new_group_members_selected_format,
                    state.selectedEmails.size,
                )
            },
            style = MaterialTheme.typography.bodyMedium,
        )

        OutlinedButton(
            onClick = onAddMembers,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(text = stringResource(R.string.action_add_member))
        }

        // The error text only appears while state.error is non-null and sits above the spacer,
        // close to the inputs.
        state.error?.let { ErrorState(message = it) }

        // Weight 1f takes all leftover height in the column, pushing the create button to the
        // bottom.
        Spacer(modifier = Modifier.weight(1f))

        // Whether the button is enabled comes entirely from canCreate in the view model. This view
        // applies no check of its own on the title or member count.
        Button(
            onClick = viewModel::createGroup,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.canCreate,
            shape = MaterialTheme.shapes.medium,
        ) {
            // The progress indicator replaces the label inside the same button while loading,
            // instead of being shown elsewhere on screen.
            if (state.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text(text = stringResource(R.string.new_group_create_button))
            }
        }
    }
}
