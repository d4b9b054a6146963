/*
 * Defines a Room row in the participants table that links one conversation ID to one contact ID
 * with a role.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * Role defaults to MEMBER and joinedAt to construction time, while both link IDs must be passed.
 */
@Entity(tableName = "participants")
data class ParticipantEntity(@PrimaryKey val id: UUID = UUID.randomUUID(), val role: ParticipantRole = ParticipantRole.MEMBER,
    val joinedAt: Instant = Instant.now(), val conversationId: UUID, val contactId: UUID
)
