package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.util.UUID
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationType

class DataCoordinator(
    private val database: EmailChatDatabase
) : BaselineSyncStateProviding, ConversationListObserving, ConversationActions, LocalConversationDeleting,
    ConversationScreenDataProviding, OutboxDataSource, ContactsDataProviding, GroupChannelCreating,
    ChannelInviteSubscribing, InfoScreenDataProviding, SearchDataProviding, SettingsDataProviding {

    override suspend fun importContacts(
        accountId: UUID,
        importedContacts: List<ImportedContact>
    ): List<ContactEntity> {
        // One transaction covers the account check and every row, so an unknown account or a
        // failure on any row rolls the whole import back.
        database.withTransaction {
            val accountDao = database.accountDao()
            accountDao.getAccountById(accountId) ?: throw NewConversationError.AccountNotFound()

            for (row in importedContacts) {
                // Contacts without a usable e-mail address are skipped
                val normalized = normalizeEmail(row.emailAddress) ?: continue
                // Rows repeating an address find the contact inserted earlier in this loop, so the
                // last row's name wins.
                var contact = database.contactDao().getByEmail(normalized)
                if (contact == null) {
                    contact = ContactEntity(
                        emailAddress = normalized,
                        firstName = row.firstName,
                        lastName = row.lastName
                    )
                    database.contactDao().upsert(contact)
                } else {
                    database.contactDao().updateName(contact.id, row.firstName, row.lastName)
                }
                database.accountContactDao().upsertFromAddressBook(
                    UUID.randomUUID(),
                    accountId,
                    contact.id
                )
            }
        }
        // Read after the transaction commits. It returns every contact linked to the account, not
        // only the imported rows.
        return contactsForAccount(accountId)
    }

    override suspend fun updateContactName(contactId: UUID, firstName: String, lastName: String) {
        database.withTransaction {
            val contactDao = database.contactDao()
            val existing = contactDao.getById(contactId)
            requireNotNull(existing) { "Contact not found" }

            val normalizedFirst = ContactName.normalize(firstName)
            val normalizedLast = ContactName.normalize(lastName)
            if (existing.firstName == normalizedFirst && existing.lastName == normalizedLast) {
                // An unchanged name returns early, so conversation titles are not rewritten.
                return@withTransaction
            }

            contactDao.updateName(contactId, normalizedFirst, normalizedLast)

            // Direct-message conversations are titled after the contact, so keep them in sync
            val displayName = ContactName.displayName(
                normalizedFirst,
                normalizedLast,
                existing.emailAddress
            )
            for (conversationId in database.participantDao().conversationIdsForContact(contactId)) {
                val conversation = database.conversationDao().getById(conversationId) ?: continue
                // Only DM titles follow the contact. Other conversation types keep their own
                // titles, and matching titles are not rewritten.
                if (conversation.type == ConversationType.DM && conversation.title != displayName) {
                    database.conversationDao().update(conversation.copy(title = displayName))
                }
            }
        }
    }

}
