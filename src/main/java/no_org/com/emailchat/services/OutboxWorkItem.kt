/*
 * Carries one queued outgoing send as an immutable value: ids, recipients, creation time, retry
 * count, and the account, message and conversation, any of which may be null.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.MessageEntity

/**
 * Callers may omit attachments, which default to empty, and the quoted-context and channel fields,
 * which default to null.
 */
data class OutboxWorkItem(
    val id: UUID,
    val messageId: UUID?,
    val recipientEmails: List<String>,
    val createdAt: Instant,
    val retryCount: Int,
    val account: AccountEntity?,
    val message: MessageEntity?,
    val attachments: List<AttachmentSummarySnapshot> = emptyList(),
    val conversation: ConversationEntity?,
    val inReplyToEmailMessageId: String?,
    val quotedContext: String? = null,
    val emailChatChannelId: String? = null,
    val emailChatChannelName: String? = null,
    val emailChatChannelDescription: String? = null,
    val emailChatChannelIsPublic: Boolean? = null,
    val emailChatType: String? = null
)
