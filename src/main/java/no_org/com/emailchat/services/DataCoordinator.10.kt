package no_org.com.emailchat.services

import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.models.AccountSyncState
import no_org.com.emailchat.models.EWSSyncCheckpoint
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.SyncCheckpoint

class DataCoordinator(private val database: EmailChatDatabase) :
    BaselineSyncStateProviding,
    ConversationListObserving,
    ConversationActions,
    LocalConversationDeleting,
    ConversationScreenDataProviding,
    OutboxDataSource,
    ContactsDataProviding,
    GroupChannelCreating,
    ChannelInviteSubscribing,
    InfoScreenDataProviding,
    SearchDataProviding,
    SettingsDataProviding {

    // =========================================================================
    // Account Operations
    // =========================================================================

    suspend fun getImapCheckpoint(accountId: UUID): SyncCheckpoint? {
        val account = getAccount(accountId) ?: return null
        // An account holding EWS state yields null here, the same as a missing account.
        val imapState = account.syncState as? AccountSyncState.Imap
        return imapState?.checkpoint
    }

    suspend fun setImapCheckpoint(accountId: UUID, checkpoint: SyncCheckpoint) {
        // Replaces the whole sync state with the IMAP variant and sets lastSync from the
        // checkpoint.
        database.accountDao().updateSyncState(
            id = accountId,
            syncState = AccountSyncState.Imap(checkpoint),
            lastSync = checkpoint.lastSyncDate
        )
    }

    suspend fun getEwsCheckpoint(accountId: UUID): EWSSyncCheckpoint? {
        val account = getAccount(accountId) ?: return null
        val ewsState = account.syncState as? AccountSyncState.Ews
        return ewsState?.checkpoint
    }

    suspend fun setEwsCheckpoint(accountId: UUID, checkpoint: EWSSyncCheckpoint) {
        database.accountDao().updateSyncState(
            id = accountId,
            syncState = AccountSyncState.Ews(checkpoint),
            lastSync = checkpoint.lastSyncDate
        )
    }

    private suspend fun recipientEmailsForConversation(
        conversationId: UUID,
        accountEmail: String
    ): List<String> {
        val accountEmailLower = accountEmail.lowercase(Locale.US)
        val participants = database.participantDao().getByConversation(conversationId)
        if (participants.isEmpty()) return emptyList()
        val contactIds = participants.map { it.contactId }.distinct()
        val contacts = database.contactDao().getByIds(contactIds)
        // Addresses that normalize to null are dropped. The account's own address is excluded
        // ignoring case, and duplicates across contacts collapse.
        return contacts
            .mapNotNull { normalizeEmail(it.emailAddress) }
            .filter { !it.equals(accountEmailLower, ignoreCase = true) }
            .distinct()
    }

    // =========================================================================
    // Message Operations
    // =========================================================================

    suspend fun updateMessageStatus(messageId: UUID, status: MessageStatus, emailMessageId: String? = null) {
        // An unknown message id makes the call a no-op.
        val current = database.messageDao().getById(messageId) ?: return
        // A null, empty or whitespace-only id keeps the stored emailMessageId, so a status update
        // cannot erase a known id.
        val normalizedMessageId = emailMessageId?.trim()?.ifEmpty { null } ?: current.emailMessageId
        val updated = current.copy(
            emailMessageId = normalizedMessageId,
            status = status
        )
        database.messageDao().upsert(updated)
        if (status == MessageStatus.SENT) {
            val conversationId = updated.conversationId ?: return
            val conversation = database.conversationDao().getById(conversationId) ?: return
            val lastDate = conversation.lastMessageDate
            // A SENT message older than the conversation's latest one must not rewind its date or
            // preview. An equal timestamp still replaces them.
            if (lastDate == null || updated.timestamp >= lastDate) {
                // Falls back to the first 100 characters of the body. Both may be null, which
                // clears the preview.
                val preview = updated.previewText ?: updated.body?.take(100)
                val updatedConversation = conversation.copy(
                    lastMessageDate = updated.timestamp,
                    previewText = preview
                )
                database.conversationDao().upsert(updatedConversation)
            }
        }
    }
}
