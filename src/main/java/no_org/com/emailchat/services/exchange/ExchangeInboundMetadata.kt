package no_org.com.emailchat.services.exchange

import java.time.Instant

/** Inbound item metadata, available before body hydration. */
data class ExchangeInboundMetadata(
    val itemId: EwsItemIdentifier,
    val parentFolderId: String?,
    val itemClass: String?,
    val internetMessageId: String?,
    val subject: String?,
    val fromEmail: String?,
    val fromDisplayName: String?,
    val toRecipients: List<String>,
    val ccRecipients: List<String>,
    val sentDate: Instant?,
    val receivedDate: Instant?,
    val isRead: Boolean?,
    val hasAttachments: Boolean,
    val attachmentMetadata: List<EwsAttachmentMetadata>,
    val internetHeaders: Map<String, String>,
    val conversationId: String?,
    val bodyPreview: String?,
)
