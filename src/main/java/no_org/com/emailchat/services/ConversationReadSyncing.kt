/*
 * Declares a single suspending call keyed by a conversation id.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface ConversationReadSyncing {
    suspend fun syncConversationRead(conversationId: UUID)
}
