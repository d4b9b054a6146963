/*
 * Defines the Room row for one chat message in the messages table, where only senderEmail must be
 * given and every other field has a default. Equality and hashing look only at the primary key id,
 * not at body, status or the other fields.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val emailMessageId: String? = null,
    val replyToMessageId: UUID? = null,
    val replyToEmailMessageId: String? = null,
    val type: MessageType = MessageType.TEXT,
    val body: String? = null,
    val bodySearch: String? = null,
    val previewText: String? = null,
    val bodyHydrationState: BodyHydrationState = BodyHydrationState.FULL,
    val bodyHydrationDescriptor: BodyHydrationDescriptor? = null,
    val remoteMessageReference: RemoteMessageReference? = null,
    val timestamp: Instant = Instant.now(),
    val status: MessageStatus = MessageStatus.QUEUED,
    val pendingReadSync: Boolean = false,
    val isOutgoing: Boolean = false,
    val senderEmail: String,
    val recipientEmails: List<String> = emptyList(),
    val locallyPersistedAt: Instant? = null,
    val accountId: UUID? = null,
    val notificationDeliveryState: NotificationDeliveryState? = null,
    val conversationId: UUID? = null
) {
    // Messages are identified by id alone.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageEntity
        // Example: message.copy(status = MessageStatus.READ) still equals message, so a set keeps
        // only one of them and a map lookup by either finds the same entry.
        return id == other.id
    }

    /**
     * Hashing only id keeps equal messages, which share an id, in the same hash bucket, matching
     * equals.
     */
    override fun hashCode(): Int = id.hashCode()
}
