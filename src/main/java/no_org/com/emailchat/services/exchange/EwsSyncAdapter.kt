/*
 * Copies an Exchange mailbox into local storage over EWS, as metadata only, with bodies described
 * for later loading. The initial sync records a baseline sync token for each selected folder,
 * imports the folder's items from the last thirty days, and saves a checkpoint after each step so
 * an interrupted run resumes where it stopped. The incremental sync replays each folder's stored
 * token to collect created, updated and deleted items, persists them, reconciles deletions and
 * stores the new tokens. Both paths share folder selection, baseline capture, offset paging,
 * batched detail fetching and mapping. A failing folder is skipped, and its error is rethrown only
 * when no folder succeeded.
 */
package no_org.com.emailchat.services.exchange

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.EWSBodyKind
import no_org.com.emailchat.models.EWSSyncCheckpoint
import no_org.com.emailchat.models.EWSSyncFolderState
import no_org.com.emailchat.models.RemoteAttachmentReference
import no_org.com.emailchat.models.RemoteMessageReference
import no_org.com.emailchat.services.AttachmentMetadataInfo
import no_org.com.emailchat.services.BodyStructureAnalysis
import no_org.com.emailchat.services.DataCoordinator
import no_org.com.emailchat.services.MessageFetchResult
import no_org.com.emailchat.services.SyncPhase

/**
 * Holds no mutable state between calls; all progress lives in the checkpoint read from and written
 * to the data coordinator.
 */
class EwsSyncAdapter(
    private val ewsClient: EwsClientApi,
    private val folderDiscovery: ExchangeFolderDiscoveryApi,
    private val mapper: ExchangeMessageMapperApi,
    private val dataCoordinator: DataCoordinator,
) : EwsSyncAdapterApi {

    /**
     * Number of items requested per findItems page; the next offset advances by the count actually
     * returned.
     */
    private val findItemPageSize = 100
    /**
     * Ids per getItems call, so 120 ids become batches of 50, 50 and 20.
     */
    private val itemDetailBatchSize = 50
    /**
     * Upper bound on changes returned by each syncFolderItems call, used by both baseline capture
     * and incremental replay.
     */
    private val syncPageSize = 256
    private val initialSyncWindowDays = 30L
    /**
     * Progress fractions for performInitialSync: folder discovery reports 0.1, and message import
     * runs from 0.2 to 0.95, which is also the value reported while groups are re-identified.
     */
    private val progressFolders = 0.1
    private val progressMessagesStart = 0.2
    private val progressMessagesEnd = 0.95

    /**
     * Returns a count of fully processed folders and of persisted messages; updated and deleted
     * counts are always zero here.
     */
    override suspend fun performInitialSync(
        account: AccountEntity,
        credential: String,
        onProgress: suspend (SyncPhase, Double) -> Unit,
    ): ExchangeSyncOutcome {
        val existingState = dataCoordinator.getEwsCheckpoint(account.id)
        val folderStates = linkedMapOf<String, EWSSyncFolderState>()
        val importedFolderIds = linkedSetOf<String>()
        val initialSyncStartedAt: Instant
        val cutoffDate: Instant

        // A started but unfinished bootstrap resumes from its stored progress.
        if (existingState != null && existingState.initialSyncStartedAt != null && existingState.initialSyncCompletedAt == null) {
            initialSyncStartedAt = existingState.initialSyncStartedAt ?: Instant.now()
            // A checkpoint without a stored cutoff gets one derived from the stored start time,
            // not the current time, so a resumed run keeps the same thirty-day window.
            cutoffDate = existingState.initialSyncCutoffDate ?: initialSyncStartedAt.minus(initialSyncWindowDays, ChronoUnit.DAYS)
            // Restored folder states skip baseline capture, and restored imported ids skip the
            // item import, for folders finished before the interruption.
            folderStates.putAll(existingState.folderSyncStates)
            importedFolderIds.addAll(existingState.initialSyncImportedFolderIds.orEmpty())
        } else {
            initialSyncStartedAt = Instant.now()
            cutoffDate = initialSyncStartedAt.minus(initialSyncWindowDays, ChronoUnit.DAYS)
            // The start time and cutoff are written before any network call, so a crash after this
            // point resumes with this same window.
            dataCoordinator.setEwsCheckpoint(
                account.id,
                EWSSyncCheckpoint(
                    folderSyncStates = emptyMap(),
                    initialSyncStartedAt = initialSyncStartedAt,
                    initialSyncCutoffDate = cutoffDate,
                    initialSyncCompletedAt = null,
                    initialSyncImportedFolderIds = emptyList(),
                    null,
                ),
            )
        }

        onProgress(SyncPhase.FETCHING_FOLDERS, progressFolders)
        val discoveredFolders = folderDiscovery.discover(account, credential)
        val folders = selectFolders(discoveredFolders)

        var processedFolders = 0
        var persistedMessages = 0
        // Only the first error is kept; later ones are dropped.
        var firstSyncFailure: Throwable? = null

        onProgress(SyncPhase.SYNCING_MESSAGES, progressMessagesStart)
        folders.forEachIndexed { index, folder ->
            var finalFolderState = folderStates[folder.id]

            // Errors are contained per folder so one failing folder does not stop the others.
            runCatching {
                // The baseline token is taken before the recent items are listed, so later changes
                // are left to incremental sync.
                if (finalFolderState == null) {
                    val syncState = captureBaselineSyncState(
                        account = account,
                        credential = credential,
                        folder = folder,
                    )
                    finalFolderState = EWSSyncFolderState(
                        folder.id,
                        folder.displayName,
                        syncState,
                    )
                    folderStates[folder.id] = finalFolderState!!
                    // Saved immediately so a restart does not capture this folder's baseline
                    // again.
                    saveBootstrapProgressCheckpoint(
                        accountId = account.id,
                        folderSyncStates = folderStates,
                        importedFolderIds = importedFolderIds,
                        initialSyncStartedAt = initialSyncStartedAt,
                        cutoffDate = cutoffDate,
                    )
                }

                if (folder.id !in importedFolderIds) {
                    val itemIds = collectRecentItemIds(
                        account = account,
                        credential = credential,
                        folder = folder,
                        cutoffDate = cutoffDate,
                    )

                    val result = persistInBatches(
                        account = account,
                        credential = credential,
                        itemIds = itemIds,
                    )
                    persistedMessages += result.persistedCount
                    // The folder counts as imported only after every batch was persisted; if a
                    // batch throws, a resumed run imports all of the folder's recent items again.
                    importedFolderIds.add(folder.id)
                    saveBootstrapProgressCheckpoint(
                        accountId = account.id,
                        folderSyncStates = folderStates,
                        importedFolderIds = importedFolderIds,
                        initialSyncStartedAt = initialSyncStartedAt,
                        cutoffDate = cutoffDate,
                    )
                }
                // Reached only when both steps for this folder completed without throwing.
                processedFolders += 1
            }.onFailure { error ->
                if (firstSyncFailure == null) {
                    firstSyncFailure = error
                }
            }

            // With 4 folders, after the second one (index 1) this gives 0.2 + 0.75 × 2 / 4 =
            // 0.575.
            val folderProgress = progressMessagesStart + (progressMessagesEnd - progressMessagesStart) *
                ((index + 1).toDouble() / folders.size.coerceAtLeast(1).toDouble())
            onProgress(SyncPhase.SYNCING_MESSAGES, folderProgress)
        }

        // Partial failures are swallowed and the bootstrap still completes; with no folders at all
        // there is no error, so it completes with zero counts.
        if (processedFolders == 0) {
            firstSyncFailure?.let { throw it }
        }

        onProgress(SyncPhase.REIDENTIFYING_GROUPS, progressMessagesEnd)
        dataCoordinator.reidentifyGroups(account.id)

        val completedAt = Instant.now()
        // Only imported folders keep their sync state, so a folder whose import failed has no
        // token and the next incremental run treats it as new; the completion time is also passed
        // as the last, positional argument.
        dataCoordinator.setEwsCheckpoint(
            account.id,
            EWSSyncCheckpoint(
                folderSyncStates = folderStates.filterKeys { it in importedFolderIds },
                initialSyncStartedAt = initialSyncStartedAt,
                initialSyncCutoffDate = cutoffDate,
                initialSyncCompletedAt = completedAt,
                initialSyncImportedFolderIds = importedFolderIds.toList(),
                completedAt,
            ),
        )

        return ExchangeSyncOutcome(
            processedFolders,
            persistedMessages,
            0,
            0,
        )
    }

    /**
     * Runs the change replay folder by folder, then re-identifies groups and reconciles deletions
     * once for the whole account before saving the checkpoint.
     */
    override suspend fun performIncrementalSync(
        account: AccountEntity,
        credential: String,
    ): ExchangeSyncOutcome {
        val canonicalFolders = selectFolders(folderDiscovery.discover(account, credential))
        val existingState = dataCoordinator.getEwsCheckpoint(account.id)
        // Without a checkpoint every folder has no token, so each one gets baseline capture and a
        // recent-item import.
        val folderStates = existingState?.folderSyncStates?.toMutableMap() ?: mutableMapOf()
        // The stored bootstrap cutoff is reused; without one the window is thirty days back from
        // now.
        val cutoffDate = existingState?.initialSyncCutoffDate ?: Instant.now().minus(initialSyncWindowDays, ChronoUnit.DAYS)

        var processedFolders = 0
        var persistedMessages = 0
        var updatedMessages = 0
        var changedParticipants = false
        var deletedCount = 0
        val deletedItemIds = mutableListOf<String>()
        var firstSyncFailure: Throwable? = null

        for (folder in canonicalFolders) {
            runCatching {
                var syncState = folderStates[folder.id]?.syncStateToken
                // A folder that is new, or whose bootstrap import failed, goes through the same
                // baseline-then-import path as the initial sync.
                if (syncState == null) {
                    syncState = captureBaselineSyncState(
                        account = account,
                        credential = credential,
                        folder = folder,
                    )

                    val itemIds = collectRecentItemIds(
                        account = account,
                        credential = credential,
                        folder = folder,
                        cutoffDate = cutoffDate,
                    )
                    val result = persistInBatches(
                        account = account,
                        credential = credential,
                        itemIds = itemIds,
                    )
                    persistedMessages += result.persistedCount
                    changedParticipants = changedParticipants || result.didChangeGroupIdentity
                } else {
                    val createdItemIds = mutableListOf<EwsItemIdentifier>()
                    val updatedItemIds = mutableListOf<EwsItemIdentifier>()
                    val folderDeletedItemIds = mutableListOf<String>()
                    var localSyncState = syncState
                    // Gather every page of changes before persisting them.
                    while (true) {
                        val changes = ewsClient.syncFolderItems(
                            account = account,
                            credential = credential,
                            folder = EwsFolderTarget.Id(folder.id, folder.changeKey),
                            syncState = localSyncState,
                            maxChangesReturned = syncPageSize,
                        )

                        val previousSyncState = localSyncState
                        // A response without a token keeps the previous one rather than clearing
                        // it.
                        localSyncState = changes.syncState ?: localSyncState
                        createdItemIds += changes.createdItemIds
                        updatedItemIds += changes.updatedItemIds
                        folderDeletedItemIds += changes.deletedItemIds

                        // An unchanged token also ends the loop, so a server that never reports
                        // the last item cannot cause an endless loop.
                        if (changes.includesLastItemInRange || localSyncState == previousSyncState) {
                            break
                        }
                    }

                    // Created and updated items go through the same persist path but are counted
                    // separately in the outcome.
                    val createdResult = persistInBatches(
                        account = account,
                        credential = credential,
                        itemIds = createdItemIds,
                    )
                    val updatedResult = persistInBatches(
                        account = account,
                        credential = credential,
                        itemIds = updatedItemIds,
                    )
                    persistedMessages += createdResult.persistedCount
                    updatedMessages += updatedResult.persistedCount
                    changedParticipants = changedParticipants ||
                        createdResult.didChangeGroupIdentity ||
                        updatedResult.didChangeGroupIdentity
                    // Deleted ids are gathered across folders and reconciled in a single call
                    // after the loop.
                    deletedItemIds += folderDeletedItemIds
                    // The advanced token is stored only when the whole folder succeeded; if
                    // persisting throws, the old token stays and the next run replays the same
                    // changes.
                    syncState = localSyncState
                }

                folderStates[folder.id] = EWSSyncFolderState(
                    folder.id,
                    folder.displayName,
                    syncState,
                )
                processedFolders += 1
            }.onFailure { error ->
                if (firstSyncFailure == null) {
                    firstSyncFailure = error
                }
            }
        }

        // Groups are re-identified only when some import reported a change to group identity.
        if (changedParticipants) {
            dataCoordinator.reidentifyGroups(account.id)
        }

        if (deletedItemIds.isNotEmpty()) {
            // The returned count, not the number of ids, becomes the outcome's deleted count.
            deletedCount = dataCoordinator.reconcileRemoteEwsDeletions(account.id, deletedItemIds)
        }

        // This runs after re-identification and deletion reconciliation, but when it throws the
        // checkpoint is not written, so the stored tokens stay as they were.
        if (processedFolders == 0) {
            firstSyncFailure?.let { throw it }
        }

        // Bootstrap fields are carried over unchanged; only folder states, the cutoff and the
        // final timestamp are refreshed.
        dataCoordinator.setEwsCheckpoint(
            account.id,
            EWSSyncCheckpoint(
                folderSyncStates = folderStates,
                initialSyncStartedAt = existingState?.initialSyncStartedAt,
                initialSyncCutoffDate = cutoffDate,
                initialSyncCompletedAt = existingState?.initialSyncCompletedAt,
                initialSyncImportedFolderIds = existingState?.initialSyncImportedFolderIds,
                Instant.now(),
            ),
        )

        return ExchangeSyncOutcome(
            processedFolders,
            persistedMessages,
            updatedMessages,
            deletedCount,
        )
    }

    /**
     * Snapshots the in-progress bootstrap state with no completion time, so the next
     * performInitialSync call resumes it.
     */
    private suspend fun saveBootstrapProgressCheckpoint(
        accountId: UUID,
        folderSyncStates: Map<String, EWSSyncFolderState>,
        importedFolderIds: Set<String>,
        initialSyncStartedAt: Instant,
        cutoffDate: Instant,
    ) {
        // A failed write is ignored so it does not fail the folder; that progress then exists only
        // in memory until the next successful save.
        runCatching {
            dataCoordinator.setEwsCheckpoint(
                accountId,
                EWSSyncCheckpoint(
                    folderSyncStates = folderSyncStates.toMap(),
                    initialSyncStartedAt = initialSyncStartedAt,
                    initialSyncCutoffDate = cutoffDate,
                    initialSyncCompletedAt = null,
                    initialSyncImportedFolderIds = importedFolderIds.toList(),
                    null,
                ),
            )
        }
    }

    /**
     * Orders folders as inbox, sent, deleted, drafts, then additional mail folders; missing
     * canonical folders are skipped, and distinctBy keeps the first occurrence, so a duplicated
     * folder keeps its canonical position.
     */
    private fun selectFolders(discoveredFolders: ExchangeFolderMap): List<EwsFolder> =
        listOfNotNull(
            discoveredFolders.canonical[EwsDistinguishedFolderId.INBOX],
            discoveredFolders.canonical[EwsDistinguishedFolderId.SENT_ITEMS],
            discoveredFolders.canonical[EwsDistinguishedFolderId.DELETED_ITEMS],
            discoveredFolders.canonical[EwsDistinguishedFolderId.DRAFTS],
        ).plus(discoveredFolders.additionalMailFolders)
            .distinctBy { it.id }

    /**
     * Pages through a folder's entire change history from a null token, discarding the items, and
     * returns the final token; it returns null if the server never supplies one, which leaves the
     * folder without a token so the next incremental run treats it as new again.
     */
    private suspend fun captureBaselineSyncState(
        account: AccountEntity,
        credential: String,
        folder: EwsFolder,
    ): String? {
        var syncState: String? = null

        while (true) {
            val changes = ewsClient.syncFolderItems(
                account = account,
                credential = credential,
                folder = EwsFolderTarget.Id(folder.id, folder.changeKey),
                syncState = syncState,
                maxChangesReturned = syncPageSize,
            )
            val nextSyncState = changes.syncState ?: syncState
            if (changes.includesLastItemInRange || nextSyncState == syncState) {
                return nextSyncState
            }
            syncState = nextSyncState
        }
    }

    /**
     * Collects the ids of items dated on or after the cutoff; items with no date are always
     * included.
     */
    private suspend fun collectRecentItemIds(
        account: AccountEntity,
        credential: String,
        folder: EwsFolder,
        cutoffDate: Instant,
    ): List<EwsItemIdentifier> {
        val itemIds = mutableListOf<EwsItemIdentifier>()
        var startOffset = 0

        while (true) {
            val result = ewsClient.findItems(
                account = account,
                credential = credential,
                folder = EwsFolderTarget.Id(folder.id, folder.changeKey),
                offset = startOffset,
                maxEntries = findItemPageSize,
            )

            for (item in result.items) {
                val itemDate = itemTimestamp(item)
                if (itemDate == null || itemDate >= cutoffDate) {
                    itemIds += item.itemId
                }
            }

            // Paging stops once a whole page lies before the cutoff.
            val allRemainingItemsOutsideWindow = result.items.all { item ->
                val itemDate = itemTimestamp(item)
                itemDate != null && itemDate < cutoffDate
            }

            if (result.includesLastItemInRange || result.items.isEmpty() || allRemainingItemsOutsideWindow) {
                return itemIds
            }

            startOffset += result.items.size
        }
    }

    /**
     * The received date is preferred; the sent date is used only when it is missing.
     */
    private fun itemTimestamp(item: EwsMessageItem): Instant? = item.receivedDate ?: item.sentDate

    /**
     * Fetches details in batches and persists each batch as it arrives, so batches before a
     * failure stay stored even though the call throws.
     */
    private suspend fun persistInBatches(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
    ): MetadataImportResult {
        // Empty input makes no network call and reports no change.
        if (itemIds.isEmpty()) {
            return MetadataImportResult.EMPTY
        }

        var persistedCount = 0
        var didChangeGroupIdentity = false

        // Bodies are excluded, but internet headers are requested because threading headers are
        // read from them in toFetchResult.
        itemIds.chunked(itemDetailBatchSize).forEach { batch ->
            val detailedItems = ewsClient.getItems(
                account = account,
                credential = credential,
                itemIds = batch,
                includeBody = false,
                includeInternetHeaders = true,
            )

            // A batch that returns no details is skipped rather than treated as an error.
            if (detailedItems.isEmpty()) {
                return@forEach
            }

            val fetchedMessages = detailedItems.map { metadata ->
                toFetchResult(
                    metadata = mapper.toMetadata(
                        payload = metadata,
                        accountMetadata = account,
                    ),
                    account = account,
                )
            }

            val imported = dataCoordinator.persistInboundMetadata(
                records = fetchedMessages,
                accountId = account.id,
            )
            persistedCount += imported.persistedCount
            // The identity flag is ORed across batches, so a change in any batch is reported.
            didChangeGroupIdentity = didChangeGroupIdentity || imported.didChangeGroupIdentity
        }

        return MetadataImportResult(
            persistedCount = persistedCount,
            didChangeGroupIdentity = didChangeGroupIdentity,
        )
    }

    /**
     * Matches the header name case-insensitively and returns the first match trimmed, with an
     * empty value turned into null.
     */
    private fun ExchangeInboundMetadata.internetHeader(name: String): String? =
        internetHeaders.entries
            .firstOrNull { it.key.equals(name, ignoreCase = true) }
            ?.value
            ?.trim()
            ?.ifEmpty { null }

    /**
     * Builds a metadata-only fetch result: bodies are left to the hydration descriptor and
     * attachments carry only remote references.
     */
    private fun toFetchResult(
        metadata: ExchangeInboundMetadata,
        account: AccountEntity,
    ): MessageFetchResult {
        // Every EWS message gets uid 0; the EWS references below identify the message instead.
        val uidValue = 0

        // Falls back to the current time when the item has neither date.
        val messageDate = metadata.receivedDate ?: metadata.sentDate ?: Instant.now()
        // A null read state is treated as unread.
        val flags = if (metadata.isRead == true) listOf("\\Seen") else emptyList()
        // Without a usable internet message id, the EWS item id stands in as the message id.
        val messageId = metadata.internetMessageId?.takeIf { it.isNotBlank() } ?: metadata.itemId.id
        // Only To and Cc recipients are used, with blanks dropped and duplicates kept once.
        val participantEmails = (metadata.toRecipients + metadata.ccRecipients)
            .filter { it.isNotBlank() }
            .distinct()

        val attachments = metadata.attachmentMetadata.mapNotNull { ewsAttachment ->
            if (ewsAttachment.isInline) {
                return@mapNotNull null
            }

            // An attachment without a non-blank name is dropped.
            val fileName = ewsAttachment.name.takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            val contentType = ewsAttachment.contentType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

            AttachmentMetadataInfo(
                path = emptyList(),
                pathString = "",
                filename = fileName,
                mimeType = contentType,
                size = ewsAttachment.size?.toLong() ?: 0,
                encoding = "binary",
                remoteAttachmentReference = RemoteAttachmentReference.Ews(
                    itemId = metadata.itemId.id,
                    attachmentId = ewsAttachment.attachmentId,
                    fileName = fileName,
                    contentType = contentType,
                ),
            )
        }

        return MessageFetchResult(
            uid = uidValue,
            mailboxName = metadata.parentFolderId,
            internalDate = messageDate,
            flags = flags,
            subject = metadata.subject,
            senderEmail = metadata.fromEmail ?: account.emailAddress,
            recipientEmails = participantEmails,
            bodyStructureAnalysis = BodyStructureAnalysis(
                attachments = attachments,
            ),
            messageId = messageId,
            inReplyTo = metadata.internetHeader("In-Reply-To"),
            references = metadata.internetHeader("References"),
            remoteMessageReference = RemoteMessageReference.Ews(
                itemId = metadata.itemId.id,
                changeKey = metadata.itemId.changeKey,
                folderId = metadata.parentFolderId.orEmpty(),
                folderName = null,
            ),
            bodyHydrationDescriptor = BodyHydrationDescriptor.Ews(
                itemId = metadata.itemId.id,
                changeKey = metadata.itemId.changeKey,
                bodyKind = EWSBodyKind.TEXT,
            ),
        )
    }

    /**
     * Per-call totals from persistInBatches; EMPTY is returned for empty input without any call to
     * the coordinator.
     */
    private data class MetadataImportResult(
        val persistedCount: Int,
        val didChangeGroupIdentity: Boolean,
    ) {
        companion object {
            val EMPTY = MetadataImportResult(
                persistedCount = 0,
                didChangeGroupIdentity = false,
            )
        }
    }
}
