/*
 * Room data-access interface for the participants table, which links contacts to conversations.
 * Writes go through upsert and two bulk deletes: one for a single conversation, and one for every
 * conversation of an account found through a subquery on conversations. Reads return either raw
 * participant rows or rows joined with contacts, and with conversations for the account-level
 * queries, mapped into projection types. The observe variant returns a Flow that Room runs again
 * whenever the tables it reads change.
 */
package no_org.com.emailchat.services

import java.util.UUID

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

import no_org.com.emailchat.models.ParticipantEntity

@Dao
interface ParticipantDao {
    /**
     * Inserts the row, or replaces the existing one when its primary key is already present.
     */
    @Upsert
    suspend fun upsert(participant: ParticipantEntity)

    @Query("SELECT * FROM participants WHERE conversationId = :conversationId")
    suspend fun getByConversation(conversationId: UUID): List<ParticipantEntity>

    /**
     * Counts only other people (not the account's own address). A contact returns once per conversation it is in,
     * so repeats occur. Sorting by conversationId, then case-insensitive email, keeps the order stable.
     */
    @Query(
        """
        SELECT p.conversationId, c.emailAddress, c.firstName, c.lastName
        FROM participants p
        INNER JOIN contacts c ON c.id = p.contactId
        INNER JOIN conversations conv ON conv.id = p.conversationId
        WHERE conv.accountId = :accountId
          AND c.emailAddress <> (SELECT emailAddress FROM accounts WHERE id = :accountId) COLLATE NOCASE
        ORDER BY p.conversationId ASC, c.emailAddress COLLATE NOCASE ASC
        """,
    )
    suspend fun getOtherParticipantContactsForAccount(
        accountId: UUID,
    ): List<ConversationParticipantContact>

    /**
     * Runs the same query as getOtherParticipantContactsForAccount, but as a Flow that emits a new
     * list each time participants, contacts, conversations or accounts change.
     */
    @Query(
        """
        SELECT p.conversationId, c.emailAddress, c.firstName, c.lastName
        FROM participants p
        INNER JOIN contacts c ON c.id = p.contactId
        INNER JOIN conversations conv ON conv.id = p.conversationId
        WHERE conv.accountId = :accountId
          AND c.emailAddress <> (SELECT emailAddress FROM accounts WHERE id = :accountId) COLLATE NOCASE
        ORDER BY p.conversationId ASC, c.emailAddress COLLATE NOCASE ASC
        """,
    )
    fun observeOtherParticipantContactsForAccount(
        accountId: UUID,
    ): Flow<List<ConversationParticipantContact>>

    @Query("DELETE FROM participants WHERE conversationId = :conversationId")
    suspend fun deleteForConversation(conversationId: UUID)

    /**
     * Deletes only participant rows of the account's conversations; the conversation rows
     * themselves stay.
     */
    @Query("DELETE FROM participants WHERE conversationId IN (SELECT id FROM conversations WHERE accountId = :accountId)")
    suspend fun deleteAllForAccount(accountId: UUID)

    @Query(
        """
        SELECT p.*, c.id AS contact_id, c.emailAddress AS contact_emailAddress,
               c.firstName AS contact_firstName, c.lastName AS contact_lastName,
               c.avatarData AS contact_avatarData
        FROM participants p
        LEFT JOIN contacts c ON c.id = p.contactId
        WHERE p.conversationId = :conversationId
        ORDER BY p.role, c.emailAddress
        """,
    )
    suspend fun getParticipantsWithContacts(conversationId: UUID): List<ParticipantWithContact>

    /**
     * Returns null when the contact is not in the conversation; LIMIT 1 picks a single row if
     * there are duplicates.
     */
    @Query("SELECT * FROM participants WHERE conversationId = :conversationId AND contactId = :contactId LIMIT 1")
    suspend fun get(conversationId: UUID, contactId: UUID): ParticipantEntity?

    @Query("SELECT DISTINCT conversationId FROM participants WHERE contactId = :contactId")
    suspend fun conversationIdsForContact(contactId: UUID): List<UUID>
}
