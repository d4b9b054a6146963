/*
 * Outcome of a download, holding the local path and decoded size.
 */
package no_org.com.emailchat.services

import java.util.UUID

/**
 * The generated equals compares thumbnailData by array reference, not by content.
 */
data class AttachmentDownloadResult(
    val attachmentId:    UUID,
    val localPath:       String,
    val decodedFileSize: Long,
    val mimeType:        String,
    val thumbnailData:   ByteArray?
)
