/*
 * Room access to the outbox_items table. Each row carries two flags: isTerminal, and isAuthBlocked
 * for an account-wide block. A row is due when neither flag is set and its nextAttemptAt has
 * passed. Auth blocking and resuming work on all rows of one account at once, and the counts let
 * callers see how much is still live or parked.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import java.time.Instant
import java.util.UUID
import no_org.com.emailchat.models.OutboxItemEntity

@Dao
interface OutboxDao {
    /**
     * Returned oldest first, and OutboxManager keeps that order when it groups the rows by
     * account.
     */
    @Query("SELECT * FROM outbox_items WHERE isTerminal = 0 AND isAuthBlocked = 0 AND nextAttemptAt <= :now ORDER BY createdAt ASC")
    suspend fun getDueItems(now: Instant): List<OutboxItemEntity>

    @Query("SELECT * FROM outbox_items WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): OutboxItemEntity?

    @Query("SELECT * FROM outbox_items WHERE messageId = :messageId LIMIT 1")
    suspend fun getByMessageId(messageId: UUID): OutboxItemEntity?

    @Upsert
    suspend fun upsert(item: OutboxItemEntity)

    @Update
    suspend fun update(item: OutboxItemEntity)

    @Query("DELETE FROM outbox_items WHERE messageId = :messageId")
    suspend fun deleteByMessageId(messageId: UUID)

    @Query("DELETE FROM outbox_items WHERE id = :id")
    suspend fun deleteById(id: UUID)

    /**
     * Matches through the messages table, so rows with a null messageId never match and survive
     * this delete.
     */
    @Query("DELETE FROM outbox_items WHERE messageId IN (SELECT id FROM messages WHERE conversationId = :conversationId)")
    suspend fun deleteForConversation(conversationId: UUID)

    @Query("DELETE FROM outbox_items WHERE accountId = :accountId")
    suspend fun deleteAllForAccount(accountId: UUID)

    /**
     * Ignores nextAttemptAt, so items that are waiting on a backoff still count as live.
     */
    @Query("SELECT COUNT(*) FROM outbox_items WHERE accountId = :accountId AND isTerminal = 0 AND isAuthBlocked = 0")
    suspend fun countUnblockedNonTerminalForAccount(accountId: UUID): Int

    @Query("SELECT COUNT(*) FROM outbox_items WHERE accountId = :accountId AND isAuthBlocked = 1")
    suspend fun countAuthBlockedForAccount(accountId: UUID): Int

    /**
     * Only live rows that are not yet blocked are touched, so terminal rows keep their state and
     * an existing block keeps its first error.
     */
    @Query("UPDATE outbox_items SET isAuthBlocked = 1, lastError = :error WHERE accountId = :accountId AND isTerminal = 0 AND isAuthBlocked = 0")
    suspend fun markAllAuthBlockedForAccount(
        accountId: UUID,
        error: String,
    )

    @Query("SELECT * FROM outbox_items WHERE accountId = :accountId AND isAuthBlocked = 1 ORDER BY createdAt ASC")
    suspend fun getAuthBlockedForAccount(accountId: UUID): List<OutboxItemEntity>

    @Query("SELECT * FROM outbox_items WHERE accountId = :accountId AND isTerminal = 0 ORDER BY createdAt ASC")
    suspend fun getNonTerminalForAccount(accountId: UUID): List<OutboxItemEntity>

    /**
     * Setting nextAttemptAt to now makes every resumed row due at once and drops any pending
     * backoff.
     */
    @Query("UPDATE outbox_items SET isAuthBlocked = 0, nextAttemptAt = :now WHERE accountId = :accountId AND isAuthBlocked = 1")
    suspend fun resumeAllAuthBlockedForAccount(
        accountId: UUID,
        now: Instant,
    )
}
