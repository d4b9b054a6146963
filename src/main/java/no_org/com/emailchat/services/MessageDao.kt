/*
 * Room data access for messages and the notification_deliveries rows keyed to them. Writes go
 * through upsert and upsertAll, which recompute bodySearch from the body, so the three search
 * paths can match a normalized query against it. Conversation reads page newest first by
 * timestamp, with id breaking ties. Notification handling reserves a delivery row per message,
 * which removes it from the unhydrated candidates, and can later update or clear that row. The
 * rest covers reply linking by email message id, per-account statistics, read-sync flags and
 * requeueing messages held by auth-blocked outbox items.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.NotificationDeliveryState

@Dao
abstract class MessageDao {
    /**
     * The entity is copied only when its stored bodySearch differs from the normalized body, so
     * every written row carries search text from its current body; REPLACE overwrites a row with a
     * conflicting key.
     */
    suspend fun upsert(message: MessageEntity) {
        val normalizedBody = SearchNormalizer.normalize(message.body)
        upsertInternal(
            if (message.bodySearch == normalizedBody) message else message.copy(bodySearch = normalizedBody)
        )
    }

    /**
     * Normalizes each entity the same way, then writes the whole list in one REPLACE insert.
     */
    suspend fun upsertAll(messages: List<MessageEntity>) {
        upsertAllInternal(
            messages.map { message ->
                val normalizedBody = SearchNormalizer.normalize(message.body)
                if (message.bodySearch == normalizedBody) message else message.copy(bodySearch = normalizedBody)
            }
        )
    }

    /**
     * Kept protected so callers cannot write a row without the bodySearch step above.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertInternal(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertAllInternal(messages: List<MessageEntity>)

    @Query("SELECT * FROM messages WHERE accountId = :accountId")
    abstract suspend fun getForAccount(accountId: UUID): List<MessageEntity>

    /**
     * If several rows share the email message id, LIMIT 1 returns just one of them, in no stated
     * order.
     */
    @Query("SELECT * FROM messages WHERE accountId = :accountId AND emailMessageId = :emailMessageId LIMIT 1")
    abstract suspend fun getByEmailMessageId(accountId: UUID, emailMessageId: String): MessageEntity?

    @Query("SELECT * FROM messages WHERE accountId = :accountId AND emailMessageId IN (:emailMessageIds)")
    abstract suspend fun getByEmailMessageIds(accountId: UUID, emailMessageIds: List<String>): List<MessageEntity>

    /**
     * Returns only ids already stored for the account, which lets a batch be split into new and
     * known messages.
     */
    @Query("SELECT emailMessageId FROM messages WHERE accountId = :accountId AND emailMessageId IN (:emailMessageIds)")
    abstract suspend fun getExistingEmailMessageIds(accountId: UUID, emailMessageIds: List<String>): List<String>

    @Query("SELECT * FROM messages WHERE id = :id")
    abstract suspend fun getById(id: UUID): MessageEntity?

    @Query(
        "SELECT messages.* FROM messages " +
            "JOIN conversations ON conversations.id = messages.conversationId " +
            "JOIN accounts ON accounts.id = messages.accountId " +
            "WHERE messages.accountId = :accountId " +
            "AND messages.status <> 'READ' AND messages.isOutgoing = 0 " +
            "AND messages.locallyPersistedAt >= :since " +
            "AND conversations.isArchived = 0 " +
                        "AND conversations.isMuted = 0 " +
            "ORDER BY messages.timestamp DESC LIMIT :limit"
    )
    /**
     * The inner joins drop messages whose conversation or account row is missing, as well as
     * muted and archived ones.
     */
    abstract suspend fun getNotificationCandidates(accountId: UUID, since: Instant, limit: Int): List<MessageEntity>

    /**
     * Same filters as getNotificationCandidates, but a message with any delivery row for its
     * account, in any state, is left out; once reserveNotificationDelivery adds a row, the message
     * no longer appears here.
     */
    @Query(
        "SELECT messages.* FROM messages " +
            "JOIN conversations ON conversations.id = messages.conversationId " +
            "JOIN accounts ON accounts.id = messages.accountId " +
            "WHERE messages.accountId = :accountId " +
            "AND messages.status <> 'READ' AND messages.isOutgoing = 0 " +
            "AND messages.locallyPersistedAt >= :since " +
            "AND conversations.isArchived = 0 " +
                        "AND conversations.isMuted = 0 " +
            "AND NOT EXISTS (" +
            "SELECT 1 FROM notification_deliveries " +
            "WHERE notification_deliveries.messageId = messages.id " +
            "AND notification_deliveries.accountId = messages.accountId" +
            ") " +
            "ORDER BY messages.timestamp DESC LIMIT :limit"
    )
    abstract suspend fun getUnhydratedNotificationCandidates(
        accountId: UUID,
        since: Instant,
        limit: Int,
    ): List<MessageEntity>

    /**
     * OR IGNORE leaves an existing row's state and timestamps untouched, and then returns -1 instead
     * of the new row id. Timestamps are epoch
     * milliseconds at whole-second precision, e.g. 1700000000 s is stored as 1700000000000.
     */
    @Query(
        "INSERT OR IGNORE INTO notification_deliveries (messageId, accountId, state, createdAt, updatedAt) " +
            "VALUES (:messageId, :accountId, 'RESERVED', strftime('%s', 'now') * 1000, strftime('%s', 'now') * 1000)"
    )
    /**
     * A non-negative result is the id of the row this call inserted, so only that caller holds the
     * new reservation.
     */
    abstract suspend fun reserveNotificationDelivery(
        messageId: UUID,
        accountId: UUID,
    ): Long

    /**
     * Sets the state on the listed messages' rows whatever their current state; messages with no
     * row are unaffected.
     */
    @Query(
        "UPDATE notification_deliveries SET state = :state, updatedAt = strftime('%s', 'now') * 1000 " +
            "WHERE messageId IN (:messageIds) AND accountId = :accountId"
    )
    abstract suspend fun updateReservedNotificationDeliveries(
        messageIds: List<UUID>,
        accountId: UUID,
        state: NotificationDeliveryState,
    )

    /**
     * Removing the row makes an unread message a candidate again in
     * getUnhydratedNotificationCandidates.
     */
    @Query(
        "DELETE FROM notification_deliveries WHERE messageId IN (:messageIds) AND accountId = :accountId"
    )
    abstract suspend fun clearReservedNotificationDeliveries(messageIds: List<UUID>, accountId: UUID)

    /**
     * Outgoing messages still QUEUED, SENDING or FAILED never match, even with a delivery row.
     */
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE messages.accountId = :accountId " +
            "AND EXISTS (" +
            "SELECT 1 FROM notification_deliveries " +
            "WHERE notification_deliveries.messageId = messages.id " +
            "AND notification_deliveries.accountId = messages.accountId" +
            ") " +
            "AND ((messages.isOutgoing = 1 AND messages.status IN ('SENT', 'DELIVERED', 'READ')) " +
            "OR (messages.isOutgoing = 0 AND messages.timestamp >= :cutoff)) " +
            "ORDER BY messages.timestamp ASC"
    )
    /**
     * Returns only messages that have a delivery row: outgoing messages that were sent, at any age,
     * and incoming ones from the cutoff on. Oldest come first.
     */
    abstract suspend fun getRemoteReferencedForAccount(accountId: UUID, cutoff: Instant): List<MessageEntity>

    /**
     * length() counts characters for text, so this is an estimate rather than a byte count. A null
     * preview counts as 0, and an account with no messages gives 0.
     */
    @Query("SELECT COALESCE(SUM(length(body) + COALESCE(length(previewText), 0)), 0) FROM messages WHERE accountId = :accountId")
    abstract suspend fun estimateStoredMessageBytes(accountId: UUID): Long

    @Query("SELECT * FROM messages WHERE id IN (:ids)")
    abstract suspend fun getByIds(ids: List<UUID>): List<MessageEntity>

    /**
     * Re-emits whenever the observed tables change; ordering by id after timestamp fixes the order
     * of messages sent at the same instant.
     */
    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE conversationId = :conversationId " +
            "ORDER BY timestamp DESC, id DESC LIMIT :limit"
    )
    abstract fun observeLatestForConversation(conversationId: UUID, limit: Int): Flow<List<MessageEntity>>

    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE conversationId = :conversationId " +
            "ORDER BY timestamp DESC, id DESC LIMIT :limit"
    )
    abstract suspend fun getLatestForConversation(conversationId: UUID, limit: Int): List<MessageEntity>

    /**
     * Keyset paging: returns rows strictly after the anchor in (timestamp DESC, id DESC) order,
     * e.g. with an anchor at t=100, id=B it returns rows at t<100, then those at t=100 with id<B.
     * If the anchor id is missing, both subqueries yield NULL and nothing matches.
     */
    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE conversationId = :conversationId " +
            "AND (timestamp < (SELECT timestamp FROM messages WHERE id = :beforeMessageId) " +
            "OR (timestamp = (SELECT timestamp FROM messages WHERE id = :beforeMessageId) " +
            "AND id < :beforeMessageId)) " +
            "ORDER BY timestamp DESC, id DESC LIMIT :limit"
    )
    abstract suspend fun getOlderForConversation(
        conversationId: UUID,
        beforeMessageId: UUID,
        limit: Int,
    ): List<MessageEntity>

    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE conversationId = :conversationId " +
            "ORDER BY timestamp ASC"
    )
    /**
     * Returns the whole conversation oldest first, with no limit.
     */
    abstract suspend fun getForConversation(conversationId: UUID): List<MessageEntity>

    /**
     * Uses the same before-the-anchor test as getOlderForConversation, but the anchor's timestamp
     * and id are passed in, so the row need not exist; every earlier message is returned, with no
     * limit.
     */
    @Transaction
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId " +
            "AND (timestamp < :timestamp OR (timestamp = :timestamp AND id < :messageId)) " +
            "ORDER BY timestamp DESC"
    )
    abstract suspend fun previousInConversation(conversationId: UUID, timestamp: Instant, messageId: UUID): List<MessageEntity>

    /**
     * Once a message with this email message id is stored, replies that arrived before it get
     * linked; replies that already have a link keep it.
     */
    @Query("UPDATE messages SET replyToMessageId = :messageId WHERE accountId = :accountId AND replyToEmailMessageId = :emailMessageId AND replyToMessageId IS NULL")
    abstract suspend fun resolveReplyReferences(accountId: UUID, emailMessageId: String, messageId: UUID)

    /**
     * Each reply looks up its parent by email message id. Without a parent the subquery yields
     * NULL, so replyToMessageId stays NULL.
     */
    @Query("UPDATE messages SET replyToMessageId = (SELECT id FROM messages AS parent WHERE parent.accountId = messages.accountId AND parent.emailMessageId = messages.replyToEmailMessageId LIMIT 1) WHERE accountId = :accountId AND replyToMessageId IS NULL AND replyToEmailMessageId IN (:emailMessageIds)")
    abstract suspend fun resolveReplyReferencesBatch(accountId: UUID, emailMessageIds: List<String>)

    /**
     * A null or empty normalized query returns nothing instead of running a pattern of only
     * wildcards that would match every row.
     */
    suspend fun searchByBody(accountId: UUID, query: String, limit: Int): List<MessageEntity> {
        val normalizedQuery = SearchNormalizer.normalize(query) ?: return emptyList()
        if (normalizedQuery.isEmpty()) return emptyList()
        return searchByNormalizedBody(accountId, normalizedQuery, limit)
    }

    /**
     * Substring match on bodySearch, newest first; ESCAPE lets a backslash in normalizedQuery mark
     * the next % or _ as a literal character.
     */
    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE accountId = :accountId AND bodySearch LIKE ('%' || :normalizedQuery || '%') ESCAPE '\\' " +
            "ORDER BY timestamp DESC, id DESC LIMIT :limit"
    )
    abstract suspend fun searchByNormalizedBody(accountId: UUID, normalizedQuery: String, limit: Int): List<MessageEntity>

    /**
     * Same guards as searchByBody, with results limited to conversations of one type.
     */
    suspend fun searchByBodyForConversationType(
        accountId: UUID,
        conversationType: ConversationType,
        query: String,
        limit: Int,
    ): List<MessageEntity> {
        val normalizedQuery = SearchNormalizer.normalize(query) ?: return emptyList()
        if (normalizedQuery.isEmpty()) return emptyList()
        return searchByNormalizedBodyForConversationType(accountId, conversationType, normalizedQuery, limit)
    }

    /**
     * The inner join drops messages whose conversation row is missing.
     */
    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "JOIN conversations ON conversations.id = messages.conversationId " +
            "WHERE messages.accountId = :accountId " +
            "AND conversations.type = :conversationType " +
            "AND messages.bodySearch LIKE ('%' || :normalizedQuery || '%') ESCAPE '\\' " +
            "ORDER BY messages.timestamp DESC, messages.id DESC LIMIT :limit"
    )
    abstract suspend fun searchByNormalizedBodyForConversationType(
        accountId: UUID,
        conversationType: ConversationType,
        normalizedQuery: String,
        limit: Int,
    ): List<MessageEntity>

    /**
     * Same guards as searchByBody, with results limited to one conversation of the account.
     */
    suspend fun searchByBodyInConversation(
        accountId: UUID,
        conversationId: UUID,
        query: String,
        limit: Int,
    ): List<MessageEntity> {
        val normalizedQuery = SearchNormalizer.normalize(query) ?: return emptyList()
        if (normalizedQuery.isEmpty()) return emptyList()
        return searchByNormalizedBodyInConversation(accountId, conversationId, normalizedQuery, limit)
    }

    @Transaction
    @Query(
        "SELECT messages.* FROM messages " +
            "WHERE messages.accountId = :accountId " +
            "AND messages.conversationId = :conversationId " +
            "AND messages.bodySearch LIKE ('%' || :normalizedQuery || '%') ESCAPE '\\' " +
            "ORDER BY messages.timestamp DESC, messages.id DESC LIMIT :limit"
    )
    abstract suspend fun searchByNormalizedBodyInConversation(
        accountId: UUID,
        conversationId: UUID,
        normalizedQuery: String,
        limit: Int,
    ): List<MessageEntity>

    /**
     * One row per conversation type; e.g. 3 incoming messages (1 READ) and 2 outgoing give
     * messageCount 5 and unreadCount 2. Messages without a conversation row are not counted.
     */
    @Query(
        "SELECT messages.accountId AS accountId, conversations.type AS conversationType, " +
            "COUNT(*) AS messageCount, " +
            "SUM(CASE WHEN messages.status <> 'READ' AND messages.isOutgoing = 0 THEN 1 ELSE 0 END) AS unreadCount " +
            "FROM messages JOIN conversations ON conversations.id = messages.conversationId " +
            "WHERE messages.accountId = :accountId GROUP BY conversations.type"
    )
    abstract suspend fun conversationMessageStats(accountId: UUID): List<ConversationMessageStats>

    /**
     * One row per conversation of the account: its message count and earliest message time.
     */
    @Query(
        "SELECT conversationId, COUNT(*) AS messageCount, MIN(timestamp) AS earliestTimestamp " +
            "FROM messages WHERE accountId = :accountId AND conversationId IS NOT NULL GROUP BY conversationId"
    )
    abstract suspend fun conversationMessageTotals(accountId: UUID): List<ConversationMessageTotals>

    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId")
    abstract suspend fun countForConversation(conversationId: UUID): Int

    /**
     * Uses the unread rule of the notification and stats queries: incoming and not READ.
     */
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :conversationId AND status <> 'READ' AND isOutgoing = 0")
    abstract suspend fun countUnreadForConversation(conversationId: UUID): Int

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    abstract suspend fun deleteForConversation(conversationId: UUID)

    @Query("DELETE FROM messages WHERE accountId = :accountId")
    abstract suspend fun deleteAllForAccount(accountId: UUID)

    @Query("DELETE FROM messages WHERE id = :messageId")
    abstract suspend fun deleteById(messageId: UUID)

    /**
     * Only rows that actually change get pendingReadSync, which getPendingReadMessages then reads
     * back and clearPendingReadSync resets.
     */
    @Query("UPDATE messages SET status = 'READ', pendingReadSync = 1 WHERE conversationId = :conversationId AND isOutgoing = 0 AND status <> 'READ'")
    abstract suspend fun markIncomingRead(conversationId: UUID)

    // Merge helpers
    @Query("UPDATE messages SET conversationId = :canonicalId WHERE accountId = :accountId AND conversationId = :duplicateId")
    abstract suspend fun moveToConversation(duplicateId: UUID, canonicalId: UUID, accountId: UUID): Int

    /**
     * Every message of the conversation that carries the pending flag loses it, whatever its status.
     */
    @Query(
        "UPDATE messages SET pendingReadSync = 0 " +
            "WHERE conversationId = :conversationId AND pendingReadSync = 1"
    )
    abstract suspend fun clearPendingReadSync(conversationId: UUID)

    // Sync read status queries
    @Query(
        "SELECT * FROM messages WHERE conversationId = :conversationId AND pendingReadSync = 1"
    )
    /**
     * Returns flagged messages in any status, in no stated order.
     */
    abstract suspend fun getPendingReadMessages(conversationId: UUID): List<MessageEntity>

    /**
     * Failed messages of auth-blocked outbox items go back to the queue; requeueMessagesForAuthBlockedOutbox
     * also covers those still marked as sending.
     */
    @Query(
        "UPDATE messages SET status = 'QUEUED' WHERE accountId = :accountId AND status = 'FAILED' " +
            "AND id IN (SELECT messageId FROM outbox_items WHERE accountId = :accountId AND isAuthBlocked = 1)"
    )
    abstract suspend fun requeueMessagesForResumedOutbox(accountId: UUID)

    @Query(
        "UPDATE messages SET status = 'QUEUED' WHERE accountId = :accountId AND status IN ('SENDING', 'FAILED') " +
            "AND id IN (SELECT messageId FROM outbox_items WHERE accountId = :accountId AND isAuthBlocked = 1)"
    )
    /**
     * Only messages referenced by an auth-blocked outbox item of this same account change;
     * messages already QUEUED or in any later status keep it.
     */
    abstract suspend fun requeueMessagesForAuthBlockedOutbox(accountId: UUID)
}
