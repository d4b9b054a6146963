/*
 * Room row in attachments holding one attachment's file metadata, download state and optional
 * media dimensions, with nullable links to a conversation and message.
 */
package no_org.com.emailchat.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

@Entity(tableName = "attachments")
data class AttachmentEntity(
    @PrimaryKey val id: UUID = UUID.randomUUID(),
    val type: AttachmentType = AttachmentType.FILE,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val localPath: String? = null,
    val thumbnailData: ByteArray? = null,
    val isDownloaded: Boolean = false,
    val duration: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val remoteAttachmentReference: RemoteAttachmentReference? = null,
    val conversationId: UUID? = null,
    val messageId: UUID? = null,
    val messageTimestamp: Instant? = null
) {
    /**
     * Equality and hash use only id, so copies differing in other fields still match in sets and
     * maps, and thumbnailData's array reference never affects comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AttachmentEntity
        if (id != other.id) return false
        return true
    }

    override fun hashCode(): Int = id.hashCode()
}
