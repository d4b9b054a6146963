/*
 * Holds the input for one outgoing message; only conversationId and body lack defaults, and body
 * may be null.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

data class OutgoingMessageRequest(
    val conversationId: UUID,
    val body: String?,
    val replyToId: UUID? = null,
    val attachments: List<OutgoingAttachmentRequest> = emptyList(),
    val localMessageId: UUID? = null,
    val createdAt: Instant? = null,
)
