package no_org.com.emailchat.models

import java.time.Instant
import java.util.UUID

/**
 * id defaults to 0 and createdAt to the moment of construction.
 */
data class DeletedMessageTombstoneEntity(
    val id: Long = 0,
    val key: String,
    val accountId: UUID,
    val messageIdentity: String,
    val createdAt: Instant = Instant.now()
)
