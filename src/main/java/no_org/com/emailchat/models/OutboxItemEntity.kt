/*
 * Defines a Room row in the outbox_items table holding recipient addresses, a retry count, error
 * text, a next-attempt time, two state flags, and optional channel and control text fields for one
 * account.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * Only accountId has no default, so callers must always supply it; id, createdAt and nextAttemptAt
 * are set when the object is constructed, so copy() keeps them unless they are overridden.
 */
@Entity(tableName = "outbox_items")
data class OutboxItemEntity(@PrimaryKey val id: UUID = UUID.randomUUID(), val messageId: UUID? = null,
    val recipientEmails: List<String> = emptyList(), val createdAt: Instant = Instant.now(),
    val retryCount: Int = 0, val lastError: String? = null, val nextAttemptAt: Instant = Instant.now(),
    val isTerminal: Boolean = false, val isAuthBlocked: Boolean = false,
    val emailChatChannelId: String? = null, val emailChatChannelName: String? = null,
    val emailChatType: String? = null, val controlGroupId: String? = null,
    val controlTitle: String? = null, val controlBody: String? = null,
    val accountId: UUID
)
