/*
 * Holds everything needed to draw one message row: type, text, direction, sender, time, delivery
 * status, body hydration state, attachments and an optional reply preview.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType

/**
 * Text, sender, delivery status and reply preview may be null, so renderers must handle their
 * absence; the list fields are never null.
 */
data class ConversationRowSnapshot(
    val id: UUID,
    val type: MessageType,
    val displayText: String?,
    val isOutgoing: Boolean,
    val senderName: String?,
    val timestamp: Instant,
    val deliveryStatus: MessageStatus?,
    val hydrationState: BodyHydrationState,
    val attachments: List<AttachmentSummarySnapshot>,
    val replyPreview: MessageReplyPreviewSnapshot?,
    val canReply: Boolean,
    /**
     * Link spans to highlight in [displayText]; empty by default.
     */
    val linkSpans: List<TextLinkSpan> = emptyList()
)
