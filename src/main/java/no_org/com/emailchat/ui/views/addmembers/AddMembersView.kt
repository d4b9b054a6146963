/*
 * Renders a screen for choosing contacts to add as members: a search field bound to the view
 * model's query, a scrolling list of filtered contacts with checkboxes, and a confirm button that
 * passes the selected email set to the caller. AddMembersView reads list, loading and selection
 * data from the view model's uiState flow. It sends changes back through setQuery, toggleEmail and
 * updateContactName, and keeps only the open rename dialog's target as local state. ContactRow
 * draws one contact and reports taps upward without holding any state of its own.
 */
package no_org.com.emailchat.ui.views.addmembers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import no_org.com.emailchat.R
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.services.ContactName
import no_org.com.emailchat.ui.components.Avatar
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.ContactNameEditorDialog
import no_org.com.emailchat.ui.views.shared.ContactNameEditorTarget
import no_org.com.emailchat.viewmodels.AddMembersViewModel

@Composable
fun AddMembersView(
    viewModel: AddMembersViewModel,
    onConfirm: (Set<String>) -> Unit
) {
    // collectAsState recomposes the screen on each uiState emission, so the query, loading flag,
    // filtered list and selection all come from the view model rather than local copies.
    val state by viewModel.uiState.collectAsState()
    // Survives recomposition only; a non-null value shows the name editor dialog for that contact,
    // and resetting it to null closes the dialog.
    var editingContact by remember { mutableStateOf<ContactNameEditorTarget?>(null) }
    val spacing = MaterialTheme.spacing

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.add_members_title),
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(modifier = Modifier.height(spacing.sm))

        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::setQuery,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(id = R.string.search_contacts_prompt)) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium
        )

        Spacer(modifier = Modifier.height(spacing.sm))

        // While loading, a spinner fills the same weighted slot the list would use, so the button
        // stays at the bottom in both branches.
        if (state.isLoading) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // weight(1f) gives the list whatever height is left after the title, field and button,
            // so a long list scrolls instead of pushing the button off screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(spacing.xs)
            ) {
                // Keying rows by contact id keeps row identity stable as the filter changes;
                // LazyColumn requires these ids to be unique. Selection is tracked by email
                // address rather than id, so two contacts sharing an address would check and
                // uncheck together.
                items(state.filteredContacts, key = { it.id }) { entity ->
                    ContactRow(
                        contact = entity,
                        isSelected = state.selectedEmails.contains(entity.emailAddress),
                        onToggle = { viewModel.toggleEmail(entity.emailAddress) },
                        onEdit = { editingContact = ContactNameEditorTarget.from(entity) }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(spacing.sm))

        val selectedCount = state.selectedEmails.size
        Button(
            onClick = { onConfirm(state.selectedEmails) },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedCount > 0,
            shape = MaterialTheme.shapes.medium
        ) {
            Text(
                text = if (selectedCount == 0) {
                    stringResource(id = R.string.add_members_select_button)
                } else {
                    // The count fills the format string, e.g. three selected emails produce the
                    // confirm text with 3 substituted.
                    stringResource(id = R.string.add_members_confirm_format, selectedCount)
                }
            )
        }
    }

    // Placed outside the Column so the dialog overlays the whole screen. onSave only forwards the
    // names to updateContactName; closing is left to the dialog calling onDismiss.
    editingContact?.let { target ->
        ContactNameEditorDialog(
            target = target,
            onDismiss = { editingContact = null },
            onSave = { firstName, lastName ->
                viewModel.updateContactName(target.contactId, firstName, lastName)
            }
        )
    }
}

@Composable
private fun ContactRow(
    contact: ContactEntity,
    isSelected: Boolean,
    onToggle: () -> Unit,
    onEdit: () -> Unit
) {
    val spacing = MaterialTheme.spacing
    // Computed once so the headline text and the avatar show the same name.
    val displayName = ContactName.displayName(contact.firstName, contact.lastName, contact.emailAddress)
    ListItem(
        headlineContent = { Text(text = displayName, style = MaterialTheme.typography.bodyMedium) },
        supportingContent = {
            Text(
                text = contact.emailAddress,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        leadingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The new checked value is ignored; onToggle flips selection in the view model,
                // and the change returns through isSelected on the next recomposition.
                Checkbox(checked = isSelected, onCheckedChange = { onToggle() })
                Spacer(modifier = Modifier.width(spacing.sm))
                Avatar(name = displayName, size = 40.dp)
            }
        },
        trailingContent = {
            IconButton(onClick = onEdit) {
                Icon(imageVector = Icons.Default.Edit, contentDescription = null)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
    )
}
