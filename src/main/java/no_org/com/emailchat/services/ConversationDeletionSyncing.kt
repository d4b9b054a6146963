package no_org.com.emailchat.services

import java.util.UUID

/**
 * Deletion operations for conversations and messages.
 */
interface ConversationDeletionSyncing {

    /**
     * Delete a conversation
     *
     * - Parameter conversationId: Internal conversation ID to delete.
     */
    suspend fun deleteConversation(conversationId: UUID)

    /**
     * Delete a single message from a conversation
     *
     * - Parameter messageId: Message ID to delete.
     */
    suspend fun deleteMessage(messageId: UUID)
}
