/*
 * Describes one attachment at a numeric path, kept both as a list and as text.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.RemoteAttachmentReference

/**
 * The remote reference defaults to null, so it may be omitted.
 */
data class AttachmentMetadataInfo(
    val path: List<Int>,
    val pathString: String,
    val filename: String,
    val mimeType: String,
    val size: Long,
    val encoding: String,
    val remoteAttachmentReference: RemoteAttachmentReference? = null
)
