/*
 * Shows a modal dialog that edits a contact's first and last name, seeded from a
 * ContactNameEditorTarget. Typed text lives in local Compose state. Save passes each field through
 * ContactName.normalize to onSave and then calls onDismiss. Cancel or an outside dismissal only
 * calls onDismiss and drops the edits.
 */
package no_org.com.emailchat.ui.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.services.ContactName

/**
 * onSave receives the normalized first name, then the last name, both nullable. Save calls it
 * before onDismiss, so the caller can store the values before hiding the dialog.
 */
@Composable
fun ContactNameEditorDialog(
    target: ContactNameEditorTarget,
    onDismiss: () -> Unit,
    onSave: (String?, String?) -> Unit
) {
    // Keyed on contactId, so opening the dialog for another contact resets both fields. A null
    // name starts as empty text.
    var firstName by remember(target.contactId) { mutableStateOf(target.firstName.orEmpty()) }
    var lastName by remember(target.contactId) { mutableStateOf(target.lastName.orEmpty()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        ContactName.normalize(firstName),
                        ContactName.normalize(lastName)
                    )
                    onDismiss()
                }
            ) {
                Text(stringResource(R.string.action_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.action_edit_contact))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The address is shown as plain text with no field, so only the names can change.
                Text(text = target.emailAddress)
                // Each keystroke updates firstName and recomposes the field. Nothing reaches
                // onSave until Save is pressed.
                OutlinedTextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(stringResource(R.string.contact_editor_first_name_label))
                    },
                    singleLine = true
                )
                // Follows the same pattern for lastName. singleLine keeps the field to one line of
                // text.
                OutlinedTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(stringResource(R.string.contact_editor_last_name_label))
                    },
                    singleLine = true
                )
            }
        }
    )
}
