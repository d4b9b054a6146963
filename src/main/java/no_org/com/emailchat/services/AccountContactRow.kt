/*
 * Flattened row from contactsForAccount, combining contact details with the per-account link flags
 * and the last interaction time.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

data class AccountContactRow(
    val id: UUID,
    val emailAddress: String,
    val firstName: String?,
    val lastName: String?,
    val avatarData: ByteArray?,
    val lastInteractedAt: Instant?,
    val isFromAddressBook: Boolean,
    val isBlocked: Boolean,
)
