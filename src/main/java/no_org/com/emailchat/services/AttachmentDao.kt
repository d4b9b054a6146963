/*
 * Room DAO for attachment rows, each linked to a message and a conversation. Its queries return
 * attachments newest message first, sum downloaded bytes per account through the conversations
 * table, and delete or re-point rows in bulk.
 */
package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.AttachmentEntity

@Dao
interface AttachmentDao {
    @Upsert
    suspend fun upsert(attachment: AttachmentEntity)

    @Upsert
    suspend fun upsert(attachments: List<AttachmentEntity>)

    @Query("SELECT * FROM attachments WHERE messageId = :messageId")
    suspend fun getByMessage(messageId: UUID): List<AttachmentEntity>

    @Query("SELECT * FROM attachments WHERE conversationId = :conversationId ORDER BY messageTimestamp DESC")
    suspend fun getByConversation(conversationId: UUID): List<AttachmentEntity>

    /**
     * Unlike getByConversation, this Flow emits again whenever Room sees the attachments table
     * change.
     */
    @Query("SELECT * FROM attachments WHERE conversationId = :conversationId ORDER BY messageTimestamp DESC")
    fun observeByConversation(conversationId: UUID): Flow<List<AttachmentEntity>>

    @Query("SELECT * FROM attachments WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): AttachmentEntity?

    @Query("SELECT COALESCE(SUM(fileSize), 0) FROM attachments WHERE isDownloaded = 1 AND conversationId IN (SELECT id FROM conversations WHERE accountId = :accountId)")
    suspend fun estimateStoredMediaBytes(accountId: UUID): Long

    @Query("DELETE FROM attachments WHERE messageId = :messageId")
    suspend fun deleteForMessage(messageId: UUID)

    @Query("DELETE FROM attachments WHERE conversationId = :conversationId")
    suspend fun deleteForConversation(conversationId: UUID)

    @Query("DELETE FROM attachments WHERE conversationId IN (SELECT id FROM conversations WHERE accountId = :accountId)")
    suspend fun deleteAllForAccount(accountId: UUID)

    /**
     * Points every attachment of duplicateId at canonicalId and keeps the rows themselves.
     */
    @Query("UPDATE attachments SET conversationId = :canonicalId WHERE conversationId = :duplicateId")
    suspend fun moveToConversation(duplicateId: UUID, canonicalId: UUID)

    /**
     * With no WHERE clause, this marks every attachment of every account as not downloaded and
     * clears its local path.
     */
    @Query("UPDATE attachments SET isDownloaded = 0, localPath = NULL")
    suspend fun clearAllDownloadState()
}
