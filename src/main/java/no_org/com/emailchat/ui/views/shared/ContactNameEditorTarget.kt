/*
 * Holds the contact fields the name editor dialog needs. A target is built from a ContactEntity
 * through from().
 */
package no_org.com.emailchat.ui.views.shared

import java.util.UUID
import no_org.com.emailchat.models.ContactEntity

data class ContactNameEditorTarget(
    val contactId: UUID,
    val emailAddress: String,
    val firstName: String?,
    val lastName: String?
) {
    companion object {
        /**
         * Copies the id, address and both names as they are. Nulls stay null, and the dialog shows
         * them as empty text.
         */
        fun from(contact: ContactEntity): ContactNameEditorTarget {
            return ContactNameEditorTarget(
                contact.id,
                contact.emailAddress,
                contact.firstName,
                contact.lastName
            )
        }
    }
}
