/*
 * Room row in channels holding one channel's name, admin email and flags, plus lists of confirmed
 * and pending subscriber emails.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val name: String,
    val channelDescription: String? = null,
    val adminEmail: String,
    val isAdmin: Boolean = false,
    val isPublic: Boolean = false,
    val subscriberEmails: List<String> = emptyList(),
    val pendingSubscriberEmails: List<String> = emptyList()
) {
    /**
     * Equality and hash use only id, so edits to names or subscriber lists leave a channel's
     * identity in sets and maps unchanged.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ChannelEntity
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int = id.hashCode()
}
