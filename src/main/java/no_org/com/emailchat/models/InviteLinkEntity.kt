/*
 * Room row for an invite link to one conversation; new rows start active, unlabeled, with zero
 * joins and the current time.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * The unique index allows at most one row per token value.
 */
@Entity(tableName = "invite_links", indices = [Index(value = ["token"], unique = true)])
data class InviteLinkEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val token: String,
    val createdAt: Instant = Instant.now(),
    val isActive: Boolean = true,
    val label: String? = null,
    val joinCount: Int = 0,
    val conversationId: UUID
)
