package no_org.com.emailchat.models

import java.time.Instant
import java.util.UUID

/**
 * Each construction without an id draws a new random UUID; copy() keeps it.
 */
data class AccountContactEntity(
    val id: UUID = UUID.randomUUID(),
    val accountId: UUID,
    val contactId: UUID,
    val isFromAddressBook: Boolean = false,
    val isBlocked: Boolean = false,
    val lastInteractedAt: Instant? = null
)
