/*
 * Describes one file to attach to an outgoing message, located at a local path, with optional
 * thumbnail bytes.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AttachmentType

data class OutgoingAttachmentRequest(
    val type: AttachmentType,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val localPath: String,
    val thumbnailData: ByteArray? = null
)
