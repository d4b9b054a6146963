package no_org.com.emailchat.services

import java.util.UUID

/**
 * Both methods take app-side UUIDs, not server uids or Message-ID strings.
 */
interface LocalConversationDeleting {
    /**
     * Delete the conversation.
     */
    suspend fun deleteConversation(conversationId: UUID)

    /**
     * Delete a single message, keeping the rest of the thread.
     */
    suspend fun deleteMessage(messageId: UUID)
}
