/*
 * Data needed to post one message notification: account, message and conversation ids, sender,
 * optional body, title and mute state.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.ConversationType

data class NotificationPayload(
    val accountId: UUID,
    val messageId: UUID,
    val conversationId: UUID,
    val conversationType: ConversationType,
    val senderEmail: String,
    val body: String?,
    val conversationTitle: String,
    val isMuted: Boolean,
)
