package no_org.com.emailchat.viewmodels

import java.util.UUID

import no_org.com.emailchat.models.AttachmentType

/**
 * A single staged attachment awaiting send.
 *
 * Two attachments are equal when their [id]s are equal, whatever the other fields hold.
 */
data class ComposerStagedAttachment(
    val id: UUID = UUID.randomUUID(),
    val type: AttachmentType,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val localUri: String,
    val thumbnailData: ByteArray?
) {
    /**
     * Only id decides equality, so a copy() that keeps the id still equals the original, and
     * thumbnailData's array never affects equality or hashing.
     */
    override fun equals(other: Any?) = other is ComposerStagedAttachment && id == other.id
    override fun hashCode() = id.hashCode()
}
