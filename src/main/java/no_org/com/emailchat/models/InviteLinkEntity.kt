package no_org.com.emailchat.models

import java.time.Instant
import java.util.UUID

/**
 * Defaults give a fresh random id, current time, active status, zero joins.
 */
data class InviteLinkEntity(
    val id: UUID = UUID.randomUUID(),
    val token: String,
    val createdAt: Instant = Instant.now(),
    val isActive: Boolean = true,
    val label: String? = null,
    val joinCount: Int = 0,
    val conversationId: UUID
)
