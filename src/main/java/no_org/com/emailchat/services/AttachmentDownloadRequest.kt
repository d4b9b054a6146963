/*
 * Input for fetching one attachment, in which every field is required.
 */
package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.RemoteAttachmentReference

/**
 * The reference, account id and credential are non-null here, though the first two are nullable in
 * AttachmentDownloadContext.
 */
data class AttachmentDownloadRequest(
    val attachmentId:              UUID,
    val fileName:                  String,
    val mimeType:                  String,
    val remoteAttachmentReference: RemoteAttachmentReference,
    val accountId:                 UUID,
    val credential:                String
)
