/*
 * Carries a reply preview as three non-null values: the message id, the sender name and a snippet.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class MessageReplyPreviewSnapshot(
    val messageId: UUID,
    val senderName: String,
    val messageSnippet: String
)
