package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DataCoordinator(
    internal val database: EmailChatDatabase,
    private val groupReidentifier: GroupReidentifier = GroupReidentifier(database)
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
    override suspend fun persistInboundMetadata(records: List<MessageFetchResult>, accountId: UUID): SyncPersistResult {
        // An empty batch returns before the account lookup, so it never fails for an unknown
        // account.
        if (records.isEmpty()) {
            return SyncPersistResult(insertedCount = 0, skippedCount = 0)
        }
        // The whole batch commits or rolls back together, so an unknown account throws and nothing
        // from this call is kept.
        return database.withTransaction {
            val account = database.accountDao().getAccountById(accountId) ?: throw IllegalStateException("Account $accountId not found.")
            val identitiesByRecord = records.associateWith { messageIdentity(it) }
            val suppressedIdentities = suppressedIdentities(accountId, identitiesByRecord.values.toList())
            val preExisting = buildSet {
                val candidateIdentities = records.map { identitiesByRecord.getValue(it) }.filterNot { it in suppressedIdentities }
                if (candidateIdentities.isNotEmpty()) {
                    // Chunks of 900 keep each IN-list query under SQLite's bound-variable limit;
                    // the same size is used for reply resolution below.
                    candidateIdentities.chunked(900).forEach { chunk ->
                        addAll(database.messageDao().getExistingEmailMessageIds(account.id, chunk))
                    }
                }
            }
            val alreadyPresent = suppressedIdentities + preExisting
            val gcCache = preloadGroupCandidates(records, account, alreadyPresent, identitiesByRecord)
            var insertedCount = 0
            var skippedCount = 0
            var changed = false
            records.forEach { record ->
                val emailMessageId = identitiesByRecord.getValue(record)
                if (emailMessageId in suppressedIdentities || emailMessageId in preExisting) {
                    skippedCount += 1
                    return@forEach
                }
                val didChange = persistSingleMetadataRecord(record, emailMessageId, account, gcCache)
                changed = changed || didChange
                insertedCount += 1
            }
            // Uses the same skip rule as the loop, so only rows inserted by this call get their
            // reply references resolved. This runs after the loop, so every row of the batch
            // exists by then.
            val insertedIds = records.mapNotNull { record ->
                val emailMessageId = identitiesByRecord.getValue(record)
                if (emailMessageId in suppressedIdentities || emailMessageId in preExisting) null else emailMessageId
            }
            insertedIds.chunked(900).forEach { chunk ->
                database.messageDao().resolveReplyReferencesBatch(account.id, chunk)
            }
            SyncPersistResult(insertedCount = insertedCount, skippedCount = skippedCount, groupsChanged = changed)
        }
    }

    suspend fun reidentifyGroups(
        accountId: UUID,
        similarityThreshold: Double = 0.75
    ): GroupReidentificationSummary =
        groupReidentifier.reidentifyGroups(accountId = accountId, similarityThreshold = similarityThreshold)

    override suspend fun hydrateMessageBodies(
        records: List<HydratedMessageRecord>,
        accountId: UUID,
        bodyCleaner: BodyCleaner
    ): Int {
        if (records.isEmpty()) return 0
        // One cleaned body per record, in the same order as records
        val cleanedBodies = withContext(Dispatchers.Default) {
            records.map { record ->
                record.rawBodyText?.let { bodyCleaner.cleanEmailBody(it) }
            }
        }
        return database.withTransaction {
            var updated = 0
            records.forEachIndexed { index, record ->
                val cleanedBody = cleanedBodies[index]
                database.messageDao().updateMessageBodyHydrationState(
                    accountId = accountId,
                    messageId = record.messageId,
                    rawBodyText = record.rawBodyText,
                    cleanedBody = cleanedBody,
                    bodyStoragePath = record.bodyStoragePath,
                    isAttachmentPending = record.isAttachmentPending,
                    bodyAvailable = record.bodyAvailable,
                    attachmentAvailable = record.attachmentAvailable,
                    hasUnresolvedContent = record.hasUnresolvedContent
                )
                // Counts records passed to the DAO, not rows it reports as changed.
                updated += 1
            }
            updated
        }
    }
}
