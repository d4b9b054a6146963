package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.InviteLinkEntity

/** DAO for chat invite-link tracking. */
interface InviteLinkDao {
    /**
     * Null means the conversation has no active link.
     */
    suspend fun getActiveForConversation(conversationId: UUID): InviteLinkEntity?

    suspend fun countForConversation(conversationId: UUID): Int

    suspend fun upsert(link: InviteLinkEntity)

    /**
     * Argument order matters: links leave duplicateId and end up under canonicalId.
     */
    suspend fun moveToConversation(
        duplicateId: UUID,
        canonicalId: UUID,
    )

    suspend fun deleteForConversation(conversationId: UUID)

    suspend fun deleteAllForAccount(accountId: UUID)
}
