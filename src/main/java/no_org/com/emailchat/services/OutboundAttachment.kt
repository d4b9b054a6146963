/*
 * Describes a file to send, identified by UUID and read from localPath.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class OutboundAttachment(
    val id: UUID,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val localPath: String,
)
