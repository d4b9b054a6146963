/*
 * Immutable delivery payload that OutboxManager builds from a queued item and passes to the
 * deliverer. Sender, recipients, Message-ID, date and text body must be given, while cc, bcc,
 * HTML, attachments and reply headers default to empty.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

data class OutboundMessage(
    val localMessageId: UUID,
    val emailMessageId: String,
    val outboundDate: Instant,
    val from: String,
    val to: List<String>,
    val cc: List<String> = emptyList(),
    val bcc: List<String> = emptyList(),
    val subject: String? = null,
    val textBody: String,
    val htmlBody: String? = null,
    val attachments: List<OutboundAttachment> = emptyList(),
    val inReplyTo: String? = null,
    val references: List<String> = emptyList(),
    val emailChatType: String? = null,
    val channelMetadata: OutboundChannelMetadata? = null,
)
