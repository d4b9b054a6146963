/*
 * Holds an immutable snapshot of one attachment's metadata, download state and optional thumbnail
 * bytes, linked to its message by messageId. Equality and hashing are overridden so that two
 * snapshots with identical thumbnail contents count as the same value.
 */
package no_org.com.emailchat.services

import java.util.Arrays
import java.util.UUID

import no_org.com.emailchat.models.AttachmentType

data class AttachmentSummarySnapshot(
    val id: UUID,
    val type: AttachmentType,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val isDownloaded: Boolean,
    val localPath: String? = null,
    val thumbnailData: ByteArray? = null,
    val messageId: UUID,
) {
    // Thumbnail bytes are compared by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any other type, and null, is unequal.
        if (other !is AttachmentSummarySnapshot) return false
        return id == other.id &&
            type == other.type &&
            fileName == other.fileName &&
            mimeType == other.mimeType &&
            fileSize == other.fileSize &&
            isDownloaded == other.isDownloaded &&
            localPath == other.localPath &&
            Arrays.equals(thumbnailData, other.thumbnailData) &&
            messageId == other.messageId
    }

    /**
     * Mirrors equals field by field and hashes the thumbnail by content, so equal snapshots always
     * get equal hash codes; a null localPath or thumbnail adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + mimeType.hashCode()
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + isDownloaded.hashCode()
        result = 31 * result + (localPath?.hashCode() ?: 0)
        result = 31 * result + (thumbnailData?.let { Arrays.hashCode(it) } ?: 0)
        result = 31 * result + messageId.hashCode()
        return result
    }
}
