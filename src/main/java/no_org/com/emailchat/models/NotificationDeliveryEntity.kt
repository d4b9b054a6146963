package no_org.com.emailchat.models

import androidx.room.Entity
import java.time.Instant
import java.util.UUID

/** One notification reservation per message (MessageDao's notification_deliveries queries). */
@Entity(tableName = "notification_deliveries", primaryKeys = ["messageId", "accountId"])
data class NotificationDeliveryEntity(
    val messageId: UUID,
    val accountId: UUID,
    val state: NotificationDeliveryState,
    val createdAt: Instant,
    val updatedAt: Instant,
)
