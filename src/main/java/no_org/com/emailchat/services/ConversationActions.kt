/*
 * Per-conversation operations keyed by id: archive, delete, and toggles for pinned and muted.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface ConversationActions {
    suspend fun archiveConversation(conversationId: UUID)
    suspend fun toggleConversationPinned(conversationId: UUID)
    suspend fun toggleConversationMuted(conversationId: UUID)
    suspend fun deleteConversation(conversationId: UUID)
}
