package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.flow.Flow

import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationEntity

/** Backend surface used by the chat info screen. */
interface InfoScreenDataProviding {
    /**
     * The element type is nullable, so collectors must handle emissions with no conversation.
     */
    fun observeConversation(conversationId: UUID): Flow<ConversationEntity?>

    /**
     * Takes both account and contact ids, so the block setting is addressed by the pair rather
     * than by contact alone.
     */
    suspend fun setContactBlocked(
        accountId: UUID,
        contactId: UUID,
        blocked: Boolean,
    )

    /**
     * Nullable result: callers must handle null separately from false, since neither blocked nor
     * unblocked is implied by it.
     */
    suspend fun isContactBlocked(
        accountId: UUID,
        contactId: UUID,
    ): Boolean?

    suspend fun setConversationMuted(
        conversationId: UUID,
        muted: Boolean,
    )

    /** List the conversation's participants with their contact records. */
    suspend fun participantsWithContacts(conversationId: UUID): List<ParticipantWithContact>

    /**
     * The other participant's contact in a 1:1 conversation, or null.
     */
    suspend fun otherContactForDm(conversationId: UUID): ContactEntity?

    /** Rename a contact. */
    suspend fun updateContactName(
        contactId: UUID,
        firstName: String?,
        lastName: String?,
    )

    /**
     * Attachment summaries for the conversation.
     */
    suspend fun fetchConversationAttachments(conversationId: UUID): List<AttachmentSummarySnapshot>

    /** Generate a new invite token for the conversation and return it. */
    suspend fun generateInviteLinkToken(conversationId: UUID): String

    /** The conversation's currently active invite token, or null when
     * there is none. */
    suspend fun activeInviteLinkToken(conversationId: UUID): String?

    /** Leave the conversation. */
    suspend fun leaveConversation(conversationId: UUID)
}
