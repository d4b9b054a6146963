package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.OutboxItemEntity
import no_org.com.emailchat.models.ParticipantEntity
import no_org.com.emailchat.models.ParticipantRole

class DataCoordinator(
    private val database: EmailChatDatabase,
) : BaselineSyncStateProviding, ConversationListObserving, ConversationActions, LocalConversationDeleting, ConversationScreenDataProviding, OutboxDataSource, ContactsDataProviding, GroupChannelCreating, ChannelInviteSubscribing, InfoScreenDataProviding, SearchDataProviding, SettingsDataProviding {

    /**
     * Resumes all auth-blocked outbox items of the account and re-queues their messages.
     * Returns the number of items that were auth-blocked.
     */
    override suspend fun resumeAuthBlockedOutboxItems(accountId: UUID, now: Instant): Int {
        // The count, the message re-queue and the outbox resume run in one transaction, so the
        // returned count matches the items actually resumed.
        return database.withTransaction {
            val blockedCount = database.outboxDao().countAuthBlockedForAccount(accountId)
            // Zero means nothing is written and 0 is returned. The result is the count taken
            // before resuming.
            if (blockedCount <= 0) return@withTransaction blockedCount

            // Re-queue the messages belonging to the resumed outbox items.
            database.messageDao().requeueMessagesForResumedOutbox(accountId)

            database.outboxDao().resumeAllAuthBlockedForAccount(accountId, now)

            blockedCount
        }
    }

    /**
     * Retrying an outgoing message should:
     * - ensure an OutboxItemEntity exists
     * - reset delivery state (attempts/error/backoff)
     * - clear auth-block and pause
     * - move Message to QUEUED (so the UI updates immediately)
     */
    override suspend fun retryOutgoingMessage(messageId: UUID, now: Instant): Boolean {
        // Any thrown error rolls back the transaction. Every check runs before the first write.
        return database.withTransaction {
            val message = database.messageDao().getById(messageId)
                ?: throw OutgoingMessageError.MessageNotFound()

            // Only SENT and READ are refused, so a message still QUEUED can be retried too, which
            // resets its backoff.
            if (!message.isOutgoing || message.status == MessageStatus.SENT || message.status == MessageStatus.READ) {
                throw OutgoingMessageError.MessageNotRetryable()
            }

            val accountId = message.accountId
                ?: throw OutgoingMessageError.AccountNotFound()

            // Recipients are taken from the message on every retry, so the outbox item follows the
            // message. An empty list throws NoRecipients.
            val recipients = message.recipientEmails
                .takeIf { it.isNotEmpty() }
                ?: throw OutgoingMessageError.NoRecipients()

            val existing = database.outboxDao().getByMessageId(messageId)

            // An existing item keeps its id and createdAt; only the delivery fields are reset.
            if (existing == null) {
                // No outbox item exists -> create one.
                database.outboxDao().upsert(
                    OutboxItemEntity(
                        messageId = message.id,
                        recipients = recipients,
                        createdAt = now,
                        attempts = 0,
                        lastError = null,
                        nextAttemptAt = now,
                        isAuthBlocked = false,
                        isPaused = false,
                        accountId = accountId
                    )
                )
            } else {
                // Outbox exists -> reset fields so the item is immediately eligible again.
                val resumed = existing.copy(
                    recipients = recipients,
                    attempts = 0,
                    lastError = null,
                    nextAttemptAt = now,
                    isAuthBlocked = false,
                    isPaused = false,
                )
                database.outboxDao().update(resumed)
            }

            // Update message status so the UI reflects "Queued" again.
            database.messageDao().upsert(message.copy(status = MessageStatus.QUEUED))
            // This always returns true when it returns at all; every failure is thrown instead.
            true
        }
    }

    suspend fun getAccount(accountId: UUID): AccountEntity? {
        return database.accountDao().getAccountById(accountId)
    }

    // ----------------------------------------------------------------------------------------------
    // New Conversation / Channels
    // ----------------------------------------------------------------------------------------------

    override suspend fun createAdminChannel(
        accountId: UUID,
        name: String,
        description: String,
        isPublic: Boolean,
    ): CreateChannelResult {
        // A missing account throws before anything is written, so no partial channel is left
        // behind.
        return database.withTransaction {
            val account = database.accountDao().getAccountById(accountId)
                ?: throw NewConversationError.AccountNotFound()

            // Locale.US keeps lowercasing independent of the device locale, so the same address
            // always yields the same key.
            val ownerEmail = account.emailAddress.lowercase(Locale.US).trim()
            val channelId = UUID.randomUUID()
            val channelConversationId = UUID.randomUUID()
            // One timestamp is shared by lastMessageAt and joinedAt.
            val now = Instant.now()
            // This key is unique per channel because channelId is freshly random.
            val channelPrimaryParticipantKey = "channel:${channelId}"

            database.channelDao().upsert(
                ChannelEntity(
                    id = channelId,
                    name = name.trim(),
                    description = description.trim().takeIf { it.isNotEmpty() },
                    adminEmail = ownerEmail,
                    isAdminChannel = true,
                    isDiscoverable = isPublic,
                    discoverableTags = emptyList(),
                    aliasEmails = emptyList(),
                )
            )

            database.conversationDao().upsert(
                ConversationEntity(
                    id = channelConversationId,
                    participantKey = channelPrimaryParticipantKey,
                    type = ConversationType.CHANNEL,
                    title = name.trim(),
                    lastMessageAt = now,
                    lastMessagePreview = "Channel created",
                    hasAttachments = false,
                    channelId = channelId,
                    accountId = accountId,
                )
            )

            // Ensure owner participant is part of the channel.
            val contact = resolveContact(ownerEmail, account, now)
            database.participantDao().upsert(
                ParticipantEntity(
                    id = UUID.randomUUID(),
                    role = ParticipantRole.OWNER,
                    joinedAt = now,
                    conversationId = channelConversationId,
                    contactId = contact.id,
                )
            )

            CreateChannelResult.OpenConversation(
                conversationId = channelConversationId,
                channelId = channelId,
            )
        }
    }

}
