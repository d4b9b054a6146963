package no_org.com.emailchat.services

import java.util.UUID

/**
 * Pairs a conversation with its channel description, which may be null for a conversation that has
 * none.
 */
data class ConversationChannelDescription(
    val conversationId: UUID,
    val channelDescription: String?
)
