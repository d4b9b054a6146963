/*
 * Room queries over invite_links rows, keyed by conversation id. Merging moves rows between
 * conversations, and account cleanup reaches links through the conversations table's accountId.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.util.UUID

import no_org.com.emailchat.models.InviteLinkEntity

/** DAO for chat invite-link tracking. */
@Dao
interface InviteLinkDao {
    /**
     * If several active rows exist, only the most recently created one is returned, and having
     * none yields null.
     */
    @Query("SELECT * FROM invite_links WHERE conversationId = :conversationId AND isActive = 1 ORDER BY createdAt DESC LIMIT 1")
    suspend fun getActiveForConversation(conversationId: UUID): InviteLinkEntity?

    @Query("SELECT COUNT(*) FROM invite_links WHERE conversationId = :conversationId")
    suspend fun countForConversation(conversationId: UUID): Int

    @Upsert
    suspend fun upsert(link: InviteLinkEntity)

    /**
     * Re-points every link from duplicateId to canonicalId, keeping the rows instead of deleting
     * them.
     */
    @Query("UPDATE invite_links SET conversationId = :canonicalId WHERE conversationId = :duplicateId")
    suspend fun moveToConversation(
        duplicateId: UUID,
        canonicalId: UUID,
    )

    @Query("DELETE FROM invite_links WHERE conversationId = :conversationId")
    suspend fun deleteForConversation(conversationId: UUID)

    @Query("DELETE FROM invite_links WHERE conversationId IN (SELECT id FROM conversations WHERE accountId = :accountId)")
    suspend fun deleteAllForAccount(accountId: UUID)
}
