package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.RemoteMessageReference

/**
 * Data layer backed by the Room database.
 *
 * DataCoordinator implements the screens' data interfaces and serves the UI
 * from observed Room queries. Conversation I/O uses the
 * message/conversation/participant rows.
 */
class DataCoordinator(
    private val database: EmailChatDatabase,
    private val credentialStore: CredentialStore,
    private val mediaCacheManager: MediaCacheManager,
) : BaselineSyncStateProviding,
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
    /**
     * Each helper is built on the same database instance, so its writes share this class's
     * transactions.
     */
    private val groupReidentifier = GroupReidentifier(database)
    private val conversationListRepository =
        ConversationListRepository(
            conversations = database.conversationDao(),
            participants = database.participantDao(),
        )
    private val conversationRepository = ConversationRepository(database)

    override fun observeConversationList(
        accountId: UUID,
        type: ConversationType,
        query: String?,
        isArchived: Boolean,
    ): Flow<List<ConversationEntity>> = conversationListRepository.observeConversations(accountId, type, query, isArchived)

    override fun observeUnreadTotal(
        accountId: UUID,
        type: ConversationType,
        isArchived: Boolean,
    ): Flow<Int> = conversationListRepository.observeUnreadTotal(accountId, type, isArchived)

    override suspend fun toggleConversationPinned(conversationId: UUID) {
        database.conversationDao().togglePinned(conversationId)
    }

    override suspend fun toggleConversationMuted(conversationId: UUID) {
        database.conversationDao().toggleMuted(conversationId)
    }

    override fun observeConversationPage(
        conversationId: UUID,
        limit: Int,
    ): Flow<ConversationPageSnapshot?> = conversationRepository.observeConversationPage(conversationId, limit)

    /**
     * Archiving only sets the flag; messages and participants stay, unlike deleteConversation.
     */
    override suspend fun archiveConversation(conversationId: UUID) {
        database.conversationDao().updateArchived(conversationId, true)
    }

    override suspend fun deleteConversation(conversationId: UUID) {
        // Record deletion tombstones for the conversation's messages BEFORE
        // any row goes away, then remove every row tied to the conversation.
        database.withTransaction {
            // Reading the messages inside the same transaction means the tombstones cover exactly
            // the rows deleted below.
            val messages = database.messageDao().getForConversation(conversationId)
            recordDeletionTombstones(messages)
            database.outboxDao().deleteForConversation(conversationId)
            database.attachmentDao().deleteForConversation(conversationId)
            database.messageDao().deleteForConversation(conversationId)
            database.participantDao().deleteForConversation(conversationId)
            database.inviteLinkDao().deleteForConversation(conversationId)
            // The conversation row goes last, after every row keyed by its id has been removed.
            database.conversationDao().deleteById(conversationId)
        }
    }

    override suspend fun conversationDraftText(conversationId: UUID): String = conversationRepository.conversationDraftText(conversationId)

    override suspend fun updateConversationDraft(
        conversationId: UUID,
        text: String,
    ) {
        conversationRepository.updateDraft(conversationId, text)
    }

    override suspend fun markConversationRead(conversationId: UUID) {
        conversationRepository.markRead(conversationId)
    }

    /**
     * Deletes a single message locally. Records a deletion tombstone, removes
     * any pending outbox delivery, the message's attachment rows and the
     * message row, then refreshes the conversation's cached summary.
     */
    override suspend fun deleteMessage(messageId: UUID) {
        database.withTransaction {
            // A missing id ends the transaction with nothing deleted and no error, so deleting the
            // same message twice is harmless.
            val message = database.messageDao().getById(messageId) ?: return@withTransaction
            // Record the tombstone before the message row (and its Message-ID)
            // disappears.
            recordDeletionTombstones(listOf(message))
            database.outboxDao().deleteByMessageId(messageId)
            database.attachmentDao().deleteForMessage(messageId)
            database.messageDao().deleteById(messageId)
            // Messages with no conversation id skip the summary refresh, since there is no summary
            // to update.
            message.conversationId?.let { refreshConversationSummary(it) }
        }
    }

    /**
     * The account's locally known IMAP message references, grouped by IMAP
     * mailbox. [newerThan] limits the query to messages newer than that time.
     */
    suspend fun imapMessageReferencesByMailbox(
        accountId: UUID,
        newerThan: Instant,
    ): Map<String, List<MailboxMessageReference>> =
        database
            .messageDao()
            .getRemoteReferencedForAccount(accountId, newerThan)
            .mapNotNull { message ->
                val reference = message.remoteMessageReference
                // Only IMAP references are kept; any other reference type maps to null and is
                // dropped by mapNotNull.
                if (reference is RemoteMessageReference.Imap) {
                    reference.mailbox to
                        MailboxMessageReference(
                            localMessageId = message.id,
                            emailMessageId = message.emailMessageId,
                            uid = reference.uid,
                        )
                } else {
                    null
                }
            }.groupBy(keySelector = { it.first }, valueTransform = { it.second })

    /**
     * Deletes the messages with the given ids and refreshes the affected
     * conversations.
     */
    suspend fun deleteMessagesByIds(messageIds: List<UUID>) {
        // An empty list returns before a transaction is opened, so no query runs.
        if (messageIds.isEmpty()) {
            return
        }
        // Loading and deleting in one transaction keeps the rows read and the rows removed the
        // same set, and ids with no row are simply absent from the result.
        database.withTransaction {
            val messages = database.messageDao().getByIds(messageIds)
            deleteMessagesAndRefresh(messages)
        }
    }

    private companion object {
        const val THREAD_KEY_PREFIX = "thread:"
        const val PREVIEW_CHARACTER_LIMIT = 100
    }
}
