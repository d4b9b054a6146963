/*
 * Describes an attachment stored at a local path, with its MIME type, file name, size, type and
 * optional thumbnail bytes.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AttachmentType
import java.util.UUID

/**
 * Because this is a data class, equals and hashCode compare thumbnailData by array reference
 * rather than by content.
 */
data class MaterializedAttachment(
    val attachmentId: UUID,
    val localPath: String,
    val mimeType: String,
    val fileName: String,
    val fileSize: Long,
    val type: AttachmentType,
    val thumbnailData: ByteArray?
)
