/*
 * Renders the screen for starting a direct conversation, driven by ContactsViewModel. It reads the
 * view model's uiState to draw a search field, a manual email field, an import button, status
 * messages and the filtered contact list, and it sends each user action back to the view model.
 * Contact import waits on a READ_CONTACTS permission request, whose result either starts the
 * import or records the denial. Navigation comes back through the view model's events flow, which
 * passes a conversation id to the caller. A contact-name editor dialog is kept as local state and
 * appears over the column whenever a target is set.
 */
package no_org.com.emailchat.ui.views.newchat

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContactPage
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ContactNameEditorDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorTarget
import no_org.com.emailchat.ui.views.shared.EmptyState
import no_org.com.emailchat.ui.views.shared.ErrorState
import no_org.com.emailchat.viewmodels.ContactsNavEvent
import no_org.com.emailchat.viewmodels.ContactsViewModel
import java.util.UUID

@Composable
fun NewChatView(
    viewModel: ContactsViewModel,
    onOpenConversation: (UUID) -> Unit
) {
    // Each new uiState recomposes the screen, so the enabled flags and conditional blocks below
    // all read from one snapshot.
    val uiState by viewModel.uiState.collectAsState()
    // A null value means no dialog is shown. Tapping edit on a row sets it, and dismissing the
    // dialog sets it back to null.
    var editorTarget by remember { mutableStateOf<ContactNameEditorTarget?>(null) }

    // The launcher is registered during composition, so it already exists before any click can
    // call launch on it.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            viewModel.importDeviceContacts()
        } else {
            viewModel.onPermissionDenied()
        }
    }

    // Keyed on Unit, this collector starts once when the view enters composition and is cancelled
    // when it leaves. Events emitted while it is not running are not handled here.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            when (event) {
                is ContactsNavEvent.OpenConversation -> onOpenConversation(event.conversationId)
            }
        }
    }

    val spacing = MaterialTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md)
    ) {
        Text(
            text = stringResource(R.string.new_chat_title),
            style = MaterialTheme.typography.headlineSmall
        )

        OutlinedTextField(
            value = uiState.query,
            onValueChange = viewModel::updateQuery,
            label = { Text(stringResource(R.string.search_contacts_prompt)) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        )

        OutlinedTextField(
            value = uiState.manualEmail,
            onValueChange = viewModel::updateManualEmail,
            label = { Text(stringResource(R.string.new_chat_email_placeholder)) },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.sm)
        ) {
            // Every click requests READ_CONTACTS again, and each granted result runs another
            // import. Disabling the button while isImporting is true prevents overlapping imports.
            Button(
                onClick = {
                    permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                },
                enabled = !uiState.isImporting,
                shape = MaterialTheme.shapes.medium
            ) {
                Icon(Icons.Filled.ContactPage, contentDescription = null)
                Text(
                    text = stringResource(R.string.new_chat_import_contacts),
                    modifier = Modifier.padding(start = spacing.xs)
                )
            }
            // Sends the field text as it stands. The button needs non-blank text and no DM
            // creation in progress, so a second tap cannot start a duplicate request.
            Button(
                onClick = { viewModel.startDmWithEmail(uiState.manualEmail) },
                enabled = uiState.manualEmail.isNotBlank() && !uiState.isCreatingDm,
                shape = MaterialTheme.shapes.medium
            ) {
                Text(stringResource(R.string.new_chat_start_button))
            }
        }

        // The view model's error and the permission-denied message are independent checks, so both
        // can show at once.
        uiState.error?.let { error ->
            ErrorState(message = error)
        }
        if (uiState.permissionDenied) {
            ErrorState(message = stringResource(R.string.error_contacts_permission_denied))
        }

        // The spinner and the empty state never show together, because the empty state requires
        // both flags to be false.
        if (uiState.isLoading || uiState.isImporting) {
            CircularProgressIndicator()
        }

        if (!uiState.isLoading && !uiState.isImporting && uiState.filteredContacts.isEmpty()) {
            EmptyState(
                icon = Icons.Filled.PersonOff,
                title = stringResource(
                    if (uiState.query.isBlank()) {
                        R.string.new_chat_no_contacts_title
                    } else {
                        R.string.new_chat_no_contacts_match_title
                    }
                ),
                subtitle = if (uiState.query.isBlank()) {
                    stringResource(R.string.new_chat_no_contacts_subtitle)
                } else {
                    null
                }
            )
        }

        // weight(1f) gives the list the height left over after the fixed controls, so the list
        // scrolls inside that space.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.xs)
        ) {
            // The edit action copies the row's id, email and names into the editor target, and the
            // dialog is built from that copy.
            items(uiState.filteredContacts) { contact ->
                NewChatContactItem(
                    contact = contact,
                    onRequestDm = { viewModel.startDm(contact) },
                    onEditName = {
                        editorTarget = ContactNameEditorTarget(
                            contactId = contact.id,
                            emailAddress = contact.emailAddress,
                            firstName = contact.firstName,
                            lastName = contact.lastName
                        )
                    }
                )
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen. onSave only forwards the
    // names to the view model and does not clear editorTarget itself.
    editorTarget?.let { target ->
        ContactNameEditorDialog(
            target = target,
            onDismiss = { editorTarget = null },
            onSave = { firstName, lastName ->
                viewModel.updateContactName(target.contactId, firstName, lastName)
            }
        )
    }
}
