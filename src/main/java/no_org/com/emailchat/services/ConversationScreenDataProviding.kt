/*
 * Defines what a conversation screen reads and triggers: a flow of page snapshots, plus suspending
 * calls for drafts, marking read, retry, deletion and sending.
 */
package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.flow.Flow

interface ConversationScreenDataProviding {
    /**
     * Each emission may be null, so collectors must handle a missing page.
     */
    fun observeConversationPage(
        conversationId: UUID,
        limit: Int
    ): Flow<ConversationPageSnapshot?>

    suspend fun conversationDraftText(conversationId: UUID): String

    suspend fun markConversationRead(conversationId: UUID)

    suspend fun retryOutgoingMessage(messageId: UUID)

    suspend fun deleteMessage(messageId: UUID)

    @Throws(OutgoingMessageError.InvalidBody::class)
    suspend fun createOutgoingMessageAndQueue(request: OutgoingMessageRequest): OutgoingMessageResult

    suspend fun updateConversationDraft(
        conversationId: UUID,
        text: String?
    )
}
