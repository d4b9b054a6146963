package no_org.com.emailchat.viewmodels

import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.services.ContactName

/**
 * Pure, Android-free transformations for the Contacts directory.
 */
class ContactsSearch {

    /**
     * Return the contacts matching [query], preserving the input order.
     *
     * The query is passed to [ContactName.matches] unchanged; that check
     * decides how a blank query is treated.
     */
    fun filterContacts(
        contacts: List<ContactEntity>,
        query: String
    ): List<ContactEntity> {
        // filter returns a new list and leaves the input unchanged. An empty contacts list gives
        // an empty result without calling ContactName.matches.
        return contacts.filter { contact ->
            ContactName.matches(
                query = query,
                firstName = contact.firstName,
                lastName = contact.lastName,
                emailAddress = contact.emailAddress
            )
        }
    }
}
