package no_org.com.emailchat.services

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.AttachmentEntity

interface AttachmentDao {
    suspend fun upsert(attachment: AttachmentEntity)

    suspend fun upsert(attachments: List<AttachmentEntity>)

    suspend fun getByMessage(messageId: UUID): List<AttachmentEntity>

    suspend fun getByConversation(conversationId: UUID): List<AttachmentEntity>

    /**
     * Unlike getByConversation, this returns a Flow for callers that need later changes.
     */
    fun observeByConversation(conversationId: UUID): Flow<List<AttachmentEntity>>

    suspend fun getById(id: UUID): AttachmentEntity?

    suspend fun estimateStoredMediaBytes(accountId: UUID): Long

    suspend fun deleteForMessage(messageId: UUID)

    suspend fun deleteForConversation(conversationId: UUID)

    suspend fun deleteAllForAccount(accountId: UUID)

    /**
     * Parameter order matters: attachments leave duplicateId and land on canonicalId.
     */
    suspend fun moveToConversation(duplicateId: UUID, canonicalId: UUID)

    suspend fun clearAllDownloadState()
}
