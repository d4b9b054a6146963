/*
 * Renders one participant row of a lazy list, picked from items by index. A single headline string
 * drives both the row title and the circular initial avatar. The contact's e-mail, when present,
 * appears as supporting text. The edit button writes the row's contact into the shared
 * editingContactState, where holders of that state can observe it. Rows without a contact get
 * neither supporting text nor an edit button.
 */
package no_org.com.emailchat.ui.views.channelinfo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.services.ParticipantWithContact

class ParticipantListItemContent(
    private val items: List<ParticipantWithContact>,
    private val editingContactState: MutableState<ContactEntity?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, since an out-of-range index throws from the list lookup.
        val rawItem = items[index]
        // Full name, else the e-mail address, else the contact id.
        val headline = rawItem.contact?.let { contact ->
            val name = listOfNotNull(contact.firstName, contact.lastName)
                .joinToString(" ")
                .trim()
            // Example: firstName "" and lastName "Lee" join to " Lee", and trimming leaves "Lee".
            // If both names are null the joined string is empty, so the e-mail address is used. If
            // that is null too, the contact id string is used.
            name.ifEmpty { contact.emailAddress } ?: rawItem.participant.contactId.toString()
        } ?: rawItem.participant.contactId.toString()
        ListItem(
            headlineContent = { Text(headline) },
            supportingContent = {
                val emailAddress = rawItem.contact?.emailAddress
                if (emailAddress != null) {
                    Text(
                        emailAddress,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            leadingContent = {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows the headline's first character in upper case, so an empty
                    // headline leaves the circle without a letter.
                    Text(headline.take(1).uppercase())
                }
            },
            trailingContent = {
                val contact = rawItem.contact
                if (contact != null) {
                    // The click captures this row's contact and replaces whatever contact the
                    // shared state held before.
                    IconButton(onClick = { editingContactState.value = contact }) {
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = "Edit contact",
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            },
        )
    }
}
