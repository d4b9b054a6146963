package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

interface OutboxDataSource {
    suspend fun pendingOutboxItems(now: Instant): List<OutboxWorkItem>

    suspend fun markOutboxItemSending(messageId: UUID)

    /**
     * State changes take both the item id and the message id, since these are separate keys.
     */
    suspend fun markOutboxItemDelivered(
        itemId: UUID,
        messageId: UUID?,
        emailMessageId: String,
    )

    suspend fun markOutboxItemTerminal(
        itemId: UUID,
        messageId: UUID?,
        error: String?,
    )

    /**
     * The caller computes retryCount and nextAttemptAt; this interface only records them.
     */
    suspend fun scheduleOutboxItemRetry(
        itemId: UUID,
        messageId: UUID?,
        retryCount: Int,
        nextAttemptAt: Instant,
        error: String?,
    )

    suspend fun markAccountOutboxAuthBlocked(
        accountId: UUID,
        error: String?,
    ): Int

    suspend fun resumeAuthBlockedOutboxItems(
        accountId: UUID,
        now: Instant,
    ): Int

    suspend fun retryOutgoingMessage(
        messageId: UUID,
        now: Instant,
    ): Boolean
}
