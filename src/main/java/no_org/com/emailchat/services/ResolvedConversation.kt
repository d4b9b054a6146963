package no_org.com.emailchat.services

import no_org.com.emailchat.models.ConversationEntity

/**
 * Pairs a conversation with its didCreateGroup flag.
 */
internal data class ResolvedConversation(
    val conversation: ConversationEntity,
    val didCreateGroup: Boolean
)
