package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

/**
 * groupId keys the conversation within its account: "dm:<address>", "thread:<id>", "channel:<uuid>"
 * or "msgid:<id>".
 */
@Entity(tableName = "conversations", indices = [Index(value = ["accountId", "groupId"])])
data class ConversationEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val accountId: UUID,
    val type: ConversationType,
    val groupId: String,
    val title: String? = null,
    val subject: String? = null,
    val lastMessageDate: Instant? = null,
    val lastMessagePreview: String? = null,
    val unreadCount: Int = 0,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val isArchived: Boolean = false,
    val draftText: String? = null,
    val avatarData: ByteArray? = null,
    val channelId: UUID? = null,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = Instant.now(),
)
