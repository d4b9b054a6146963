/*
 * Contract for account contacts: listing them, importing device contacts, renaming one, and
 * finding or creating a direct message by email.
 */
package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.ContactEntity

interface ContactsDataProviding {
    suspend fun contactsForAccount(accountId: UUID): List<ContactEntity>

    suspend fun importContacts(
        accountId: UUID,
        importedContacts: List<ImportedContact>
    ): List<ContactEntity>

    suspend fun updateContactName(contactId: UUID, firstName: String?, lastName: String?)

    suspend fun createOrFindDm(accountId: UUID, email: String): CreateDmResult
}
