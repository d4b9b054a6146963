/*
 * Carries one attachment's identity, type and size, together with its local download state and the
 * remote reference and account used to fetch it.
 */
package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.models.RemoteAttachmentReference

/**
 * Unlike AttachmentDownloadRequest, the remote reference and account id may be null here.
 */
data class AttachmentDownloadContext(
    val attachmentId:              UUID,
    val fileName:                  String,
    val mimeType:                  String,
    val type:                      AttachmentType,
    val fileSize:                  Long,
    val isDownloaded:              Boolean,
    val localPath:                 String?,
    val remoteAttachmentReference: RemoteAttachmentReference?,
    val accountId:                 UUID?,
    val conversationId:            UUID?
)
