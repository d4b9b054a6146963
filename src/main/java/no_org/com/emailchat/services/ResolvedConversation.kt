package no_org.com.emailchat.services

import no_org.com.emailchat.models.ConversationEntity

/**
 * Pairs a conversation with its didCreateGroup flag; visible only in this file.
 */
private data class ResolvedConversation(
    val conversation: ConversationEntity,
    val didCreateGroup: Boolean
)
