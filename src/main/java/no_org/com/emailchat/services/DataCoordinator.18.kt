package no_org.com.emailchat.services

import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import no_org.com.emailchat.models.AttachmentEntity
import no_org.com.emailchat.models.ConversationEntity

class DataCoordinator(
    private val context: Context,
    private val subscriptionService: SubscriptionService?,
    private val mediaCacheManager: MediaCacheManager
) : BaselineSyncStateProviding,
    ConversationListObserving,
    ConversationActions,
    LocalConversationDeleting,
    ConversationScreenDataProviding,
    OutboxDataSource,
    ContactsDataProviding,
    GroupChannelCreating,
    ChannelInviteSubscribing,
    InfoScreenDataProviding,
    SearchDataProviding,
    SettingsDataProviding {
    private enum class EmailConversationSource {
        DIRECT,
        GROUP_STUB;
    }

    private companion object {
        private val CRYPTOGRAPHY_PROCESS_EVENTS: Array<String>
        private val OUTBOUND_EVENT_TYPES: Set<String>
        private val SERVER_UPDATED_EVENT_TYPES: Set<String>
        private val STORED_MESSAGE_EVENT_TYPES: Set<String>
    }

    private val database: EmailChatDatabase

    private val credentialStore: CredentialStore

    private val decoder: MessageDecoder

    private var json: Json

    override suspend fun clearMessages(accountId: UUID) {
        // Clear only message-scoped cached data. Preserve account and contact state.
        database.withTransaction {
            // Per-account rows are cleared before the conversation rows, which go last. If any
            // delete throws, all eight roll back together.
            database.outboxDao().deleteAllForAccount(accountId)
            database.deletedMessageTombstoneDao().deleteAllForAccount(accountId)
            database.attachmentDao().deleteAllForAccount(accountId)
            database.messageDao().deleteAllForAccount(accountId)
            database.participantDao().deleteAllForAccount(accountId)
            database.inviteLinkDao().deleteAllForAccount(accountId)
            database.conversationOptOutDao().deleteAllForAccount(accountId)
            database.conversationDao().deleteAllForAccount(accountId)
        }
    }

    /**
     * The deletes share one transaction, so a failure rolls back every row. Credentials are
     * removed only after the commit, so a failed transaction keeps them as well.
     */
    override suspend fun removeAccount(accountId: UUID) {
        // Delete database records. All rows belonging to the account are deleted
        // explicitly before removing the account row itself.
        database.withTransaction {
            database.outboxDao().deleteAllForAccount(accountId)
            database.deletedMessageTombstoneDao().deleteAllForAccount(accountId)
            database.attachmentDao().deleteAllForAccount(accountId)
            database.messageDao().deleteAllForAccount(accountId)
            database.participantDao().deleteAllForAccount(accountId)
            database.inviteLinkDao().deleteAllForAccount(accountId)
            database.accountContactDao().deleteAllForAccount(accountId)
            database.conversationOptOutDao().deleteAllForAccount(accountId)
            database.conversationDao().deleteAllForAccount(accountId)
            database.accountDao().deleteAccount(accountId)
        }
        // Delete credentials
        credentialStore.deleteCredentials(accountId)
    }

    override suspend fun getMutedConversations(accountId: UUID): List<ConversationEntity> {
        return database.conversationDao().getMutedConversations(accountId)
    }

    /**
     * Both totals are computed concurrently. If either throws, coroutineScope cancels the other
     * and rethrows, so a partial usage result is never returned.
     */
    override suspend fun getStorageUsage(accountId: UUID): SettingsStorageUsage = coroutineScope {
        val messageBytes = async { messageBytesFor(accountId) }
        val mediaBytes = async { mediaBytesUsed() }
        SettingsStorageUsage(
            messageBytes = messageBytes.await(),
            mediaBytes = mediaBytes.await()
        )
    }

    /**
     * Cached files are cleared before the attachment download state. If clearing the files throws,
     * the download state is left as it was.
     */
    override suspend fun clearMediaCache() {
        mediaCacheManager.clearAllCachedMedia()
        database.attachmentDao().clearAllDownloadState()
    }

    /**
     * Keep the source message ID when converting an entity to the search summary shape.
     */
    private fun AttachmentEntity.toSummarySnapshot(messageId: UUID): AttachmentSummarySnapshot {
        return AttachmentSummarySnapshot(
            id = id,
            type = type,
            fileName = fileName,
            mimeType = mimeType,
            fileSize = fileSize,
            isDownloaded = isDownloaded,
            localPath = localPath,
            thumbnailData = thumbnailData,
            messageId = messageId
        )
    }
}
