package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType

class DataCoordinator(
    internal val database: EmailChatDatabase,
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

    // Prefers the explicit reply target; otherwise falls back to the nearest earlier non-system message.
    private suspend fun quoteSourceMessage(
        message: MessageEntity,
        conversationId: UUID,
    ): MessageEntity? {
        val replyToMessageId = message.replyToMessageId
        val explicitSource = replyToMessageId?.let { database.messageDao().getById(it) }
        // A reply target that points at the message itself or at a SYSTEM message is ignored, and
        // the earlier-message fallback is used instead.
        if (explicitSource != null &&
            explicitSource.id != message.id &&
            explicitSource.type != MessageType.SYSTEM
        ) {
            return explicitSource
        }

        return database.messageDao()
            .previousInConversation(
                conversationId = conversationId,
                currentTimestamp = message.timestamp,
                currentId = message.id,
            )
            .firstOrNull { it.type != MessageType.SYSTEM }
    }

    private suspend fun quotedSnippet(source: MessageEntity): String {
        // A blank or whitespace-only body or preview counts as no text, so the first attachment's
        // file name is used instead.
        val text = (source.body ?: source.previewText)?.trim().orEmpty()
        if (text.isNotEmpty()) return text

        val attachmentName =
            database.attachmentDao().getByMessage(source.id).firstOrNull()?.fileName
        return QuotedContextRenderer.snippetFallback(source.type, attachmentName)
    }

    private suspend fun quoteSenderIdentity(
        source: MessageEntity,
        account: AccountEntity?,
    ): String {
        // Outgoing messages are named from the account. Incoming senders are looked up in
        // contacts.
        if (source.isOutgoing) {
            return QuotedContextRenderer.senderIdentity(account?.displayName, source.senderEmail)
        }

        val contact = database.contactDao().getByEmail(source.senderEmail)
        return QuotedContextRenderer.senderIdentity(
            contact?.let { ContactName.displayName(it.firstName, it.lastName, it.emailAddress) },
            source.senderEmail,
        )
    }

    override suspend fun markOutboxItemSending(messageId: UUID?) {
        // A null id does nothing.
        val id = messageId ?: return
        updateMessageStatus(id, MessageStatus.SENDING)
    }

    override suspend fun markOutboxItemDelivered(itemId: UUID, messageId: UUID, emailMessageId: String) {
        // One transaction, so a message is never left SENT while its outbox item survives to be
        // sent again, or the reverse.
        database.withTransaction {
            updateMessageStatus(messageId, MessageStatus.SENT, emailMessageId)
            database.outboxDao().deleteById(itemId)
        }
    }

    override suspend fun scheduleOutboxItemRetry(
        itemId: UUID,
        messageId: UUID?,
        retryCount: Int,
        nextAttemptAt: Instant,
        error: String?,
    ) {
        database.withTransaction {
            // A missing outbox item is skipped, but the message status below is still updated.
            // Clearing isAuthBlocked makes the item retryable again.
            database.outboxDao().getById(itemId)?.let { item ->
                database.outboxDao().update(
                    item.copy(
                        retryCount = retryCount,
                        error = error,
                        nextAttemptAt = nextAttemptAt,
                        isTerminal = false,
                        isAuthBlocked = false,
                    ),
                )
            }
            if (messageId != null) {
                updateMessageStatus(messageId, MessageStatus.QUEUED)
            }
        }
    }

    override suspend fun markOutboxItemTerminal(itemId: UUID, messageId: UUID?, error: String?) {
        database.withTransaction {
            // A terminal item keeps its retry count and next attempt time. Only the error and
            // flags change.
            database.outboxDao().getById(itemId)?.let { item ->
                database.outboxDao().update(
                    item.copy(
                        error = error,
                        isTerminal = true,
                        isAuthBlocked = false,
                    ),
                )
            }
            if (messageId != null) {
                updateMessageStatus(messageId, MessageStatus.FAILED)
            }
        }
    }

    override suspend fun markAccountOutboxAuthBlocked(accountId: UUID, error: String): Int =
        database.withTransaction {
            // Counted before the bulk update so the result is the number of items this call newly
            // blocks; counting afterwards would find none unblocked.
            val affected =
                database.outboxDao()
                    .countUnblockedNonTerminalForAccount(accountId)
                    .toInt()
            database.outboxDao().markAllAuthBlockedForAccount(accountId, error)
            database.messageDao().requeueMessagesForAuthBlockedOutbox(accountId)
            affected
        }
}
