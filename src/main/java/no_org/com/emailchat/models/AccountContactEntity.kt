/*
 * Defines a Room row linking one account to one contact, with flags and an optional
 * last-interaction time.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * The unique index allows one row per account-contact pair, despite each id being random.
 */
@Entity(tableName = "account_contact", indices = [Index(value = ["accountId", "contactId"], unique = true)])
data class AccountContactEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val accountId: UUID,
    val contactId: UUID,
    val isFromAddressBook: Boolean = false,
    val isBlocked: Boolean = false,
    val lastInteractedAt: Instant? = null
)
