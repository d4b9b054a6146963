package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.models.DeletedMessageTombstoneEntity
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.RemoteMessageReference

class DataCoordinator(
    private val database: EmailChatDatabase,
) :
    BaselineSyncStateProviding, ConversationListObserving, ConversationActions, LocalConversationDeleting, ConversationScreenDataProviding, OutboxDataSource, ContactsDataProviding, GroupChannelCreating, ChannelInviteSubscribing, InfoScreenDataProviding, SearchDataProviding, SettingsDataProviding {
    suspend fun reconcileRemoteEwsDeletions(
        accountId: UUID,
        itemIds: List<String>,
    ): Int {
        // Ids are trimmed, blanks dropped and duplicates collapsed. Empty or blank-only input
        // returns 0 without opening a transaction.
        val normalized = itemIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        if (normalized.isEmpty()) return 0

        // One transaction covers the lookup, the deletions and the summary refreshes, so a failure
        // leaves none of them applied.
        return database.withTransaction {
            val remoteMessages = database.messageDao().getForAccount(accountId)
                .filter { entity ->
                    val reference = entity.remoteMessageReference
                    reference is RemoteMessageReference.Ews && normalized.contains(reference.itemId)
                }
            deleteMessagesAndRefresh(remoteMessages)
            // Counts matching local messages, not input ids. Unknown ids add nothing.
            remoteMessages.size
        }
    }

    private suspend fun deleteMessagesAndRefresh(messages: List<MessageEntity>) {
        if (messages.isEmpty()) return

        // Messages without a conversation are still deleted but refresh nothing. The set refreshes
        // each conversation once.
        val affectedConversationIds = messages.mapNotNull { it.conversationId }.toSet()
        messages.forEach { message ->
            database.outboxDao().deleteByMessageId(message.id)
            database.attachmentDao().deleteForMessage(message.id)
            database.messageDao().deleteById(message.id)
        }

        affectedConversationIds.forEach { conversationId ->
            refreshConversationSummary(conversationId)
        }
    }

    /**
     * Stores a tombstone for every message that has an account and a non-blank Message-ID,
     * keyed by the lower-cased account id and the Message-ID.
     */
    private suspend fun recordDeletionTombstones(messages: List<MessageEntity>) {
        val tombstones = messages.mapNotNull { message ->
            val accountId = message.accountId ?: return@mapNotNull null
            val emailMessageId = message.emailMessageId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // An account id with hex A3F… and Message-ID "<x@y>" gives key "a3f…|<x@y>".
            val compositeKey = accountId.toString().lowercase(Locale.US) + "|" + emailMessageId
            DeletedMessageTombstoneEntity(
                compositeKey = compositeKey,
                accountId = accountId,
                emailMessageId = emailMessageId,
            )
        }
        if (tombstones.isNotEmpty()) {
            database.deletedMessageTombstoneDao().insert(tombstones)
        }
    }

    private suspend fun refreshConversationSummary(conversationId: UUID) {
        val conversation = database.conversationDao().getById(conversationId) ?: return
        val latestMessage = database.messageDao().getLatestForConversation(conversationId, limit = 1).firstOrNull()

        // A conversation left with no messages is removed along with its participants and invite
        // links.
        if (latestMessage == null) {
            database.participantDao().deleteForConversation(conversationId)
            database.inviteLinkDao().deleteForConversation(conversationId)
            database.conversationDao().deleteById(conversationId)
            return
        }

        database.conversationDao().update(
            conversation.copy(
                timestamp = latestMessage.timestamp,
                previewText = latestMessage.previewText ?: latestMessage.body?.take(100),
                unreadCount = database.messageDao().countUnreadForConversation(conversationId),
            ),
        )
    }

}
