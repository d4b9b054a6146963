/*
 * Draws one contact row whose name comes from the contact's first name, last name and address,
 * with the address underneath and a trailing edit button.
 */
package no_org.com.emailchat.ui.views.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.services.ContactName
import no_org.com.emailchat.ui.components.Avatar

/**
 * One contact in the new chat list. Tapping the row starts a chat with the contact; the edit
 * button opens the name editor.
 */
@Composable
fun NewChatContactItem(
    contact: ContactEntity,
    onRequestDm: () -> Unit,
    onEditName: () -> Unit
) {
    // The same display name feeds the headline and the avatar, so the avatar's lettering always
    // matches the shown name.
    val displayName = ContactName.displayName(contact.firstName, contact.lastName, contact.emailAddress)
    // The whole row is clickable for onRequestDm. The IconButton handles its own taps, so a tap on
    // the edit icon goes to onEditName instead.
    ListItem(
        headlineContent = { Text(text = displayName, style = MaterialTheme.typography.bodyMedium) },
        supportingContent = {
            Text(
                text = contact.emailAddress,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        leadingContent = { Avatar(name = displayName, size = 40.dp) },
        trailingContent = {
            IconButton(onClick = onEditName) {
                // The icon has a content description because the button carries no text.
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(R.string.action_edit_contact)
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onRequestDm)
    )
}
