package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID
import no_org.com.emailchat.models.OutboxItemEntity

/**
 * Outbox rows are looked up and deleted both by their own id and by the message id they carry.
 */
internal interface OutboxDao {
    suspend fun getDueItems(now: Instant): List<OutboxItemEntity>

    suspend fun getById(id: UUID): OutboxItemEntity?

    suspend fun getByMessageId(messageId: UUID): OutboxItemEntity?

    suspend fun upsert(item: OutboxItemEntity)

    suspend fun update(item: OutboxItemEntity)

    suspend fun deleteByMessageId(messageId: UUID)

    suspend fun deleteById(id: UUID)

    suspend fun deleteForConversation(conversationId: UUID)

    suspend fun deleteAllForAccount(accountId: UUID)

    suspend fun countUnblockedNonTerminalForAccount(accountId: UUID): Int

    suspend fun countAuthBlockedForAccount(accountId: UUID): Int

    suspend fun markAllAuthBlockedForAccount(
        accountId: UUID,
        error: String,
    )

    suspend fun getAuthBlockedForAccount(accountId: UUID): List<OutboxItemEntity>

    suspend fun getNonTerminalForAccount(accountId: UUID): List<OutboxItemEntity>

    /**
     * Paired with markAllAuthBlockedForAccount; the caller supplies now, as with getDueItems.
     */
    suspend fun resumeAllAuthBlockedForAccount(
        accountId: UUID,
        now: Instant,
    )
}
