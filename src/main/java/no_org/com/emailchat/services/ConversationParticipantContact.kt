/*
 * Links one participant's email address and optional first and last names to a conversation.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class ConversationParticipantContact(
    val conversationId: UUID,
    val emailAddress: String,
    val firstName: String?,
    val lastName: String?
)
