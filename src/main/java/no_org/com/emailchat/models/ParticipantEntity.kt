package no_org.com.emailchat.models

import java.time.Instant
import java.util.UUID

/**
 * Role defaults to MEMBER; conversationId and contactId must always be given.
 */
data class ParticipantEntity(val id: UUID = UUID.randomUUID(), val role: ParticipantRole = ParticipantRole.MEMBER,
    val joinedAt: Instant = Instant.now(), val conversationId: UUID, val contactId: UUID
)
