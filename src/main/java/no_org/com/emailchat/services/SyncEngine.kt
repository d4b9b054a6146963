/*
 * Two paths feed the local store. performInitialSync runs in the caller's coroutine without
 * queueing, while performIncrementalSync places a request on an unbounded channel that a single
 * loop coroutine drains. The loop runs each pass as its own child job and reports the outcome
 * through the request's deferred. IMAP passes walk INBOX and the Sent folder in sorted UID batches
 * of 50 and hand each batch to importMessages, which stores metadata before bodies. Per-folder
 * highest UIDs and UIDVALIDITY values move between runs through SyncCheckpoint, and every mail
 * lease is released in a finally block.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.launch

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.models.StoredTextPartDescriptor
import no_org.com.emailchat.models.SyncCheckpoint
import no_org.com.emailchat.services.exchange.EwsSyncAdapterApi
import no_org.com.emailchat.services.exchange.ExchangeBodyHydratorApi

/**
 * Reads mail into the local store. IMAP accounts go through [readTransport], [mimeParser] and
 * [bodyCleaner] into [dataCoordinator]; Exchange accounts through [ewsSyncAdapter] and
 * [ewsBodyHydrator]. The initial sync imports the last 30 days of INBOX and the Sent folder and
 * saves its progress per folder, so an interrupted run resumes; incremental passes import what
 * arrived above the highest UID seen. Incremental requests of all accounts run one after another
 * on one shared loop.
 */
class SyncEngine(
    internal val dataCoordinator: DataCoordinator,
    internal val credentialResolver: CredentialResolver,
    private val readTransport: MailboxReadTransport,
    private val mimeParser: MimeParser,
    private val bodyCleaner: BodyCleaner,
    internal val ewsSyncAdapter: EwsSyncAdapterApi,
    internal val ewsBodyHydrator: ExchangeBodyHydratorApi,
) : InitialSyncPerforming, IncrementalSyncPerforming {
    /**
     * SupervisorJob means a failing pass does not cancel the scope, so the loop and later passes
     * carry on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("SyncEngine"))
    /**
     * Unlimited capacity, so send never suspends the caller; requests wait here in arrival order
     * until the loop takes them.
     */
    private val pendingIncrementalSyncs = Channel<IncrementalRequest>(Channel.UNLIMITED)
    // The pass now running for each account, so cancelIncrementalSync can stop it.
    private val runningIncrementalSyncs = ConcurrentHashMap<UUID, Job>()
    /**
     * Launched on first access; later reads return the same job, so only one loop ever drains the
     * channel.
     */
    private val incrementalLoop: Job by lazy { scope.launch { incrementalSyncBlock() } }

    override suspend fun performInitialSync(
        accountId: UUID,
        onProgress: suspend (SyncPhase, Double) -> Unit,
    ) = initialSyncBlock(accountId, onProgress)

    /**
     * Queues the pass on the shared loop and waits for it; its failure, or a
     * CancellationException when it was cancelled, is thrown here.
     */
    override suspend fun performIncrementalSync(
        accountId: UUID,
        credential: String,
        mailboxes: Set<String>?,
        onProgress: suspend (SyncPhase, Double) -> Unit,
    ) {
        val request = IncrementalRequest(accountId, credential, mailboxes, onProgress)
        pendingIncrementalSyncs.send(request)
        // Reading the property launches the loop the first time; on a job that is already running,
        // start() does nothing.
        incrementalLoop.start()
        // Suspends until the loop completes done with this pass's result.
        request.done.await()
    }

    override suspend fun cancelIncrementalSync(accountId: UUID) {
        // Only a pass already taken off the channel is in the map; a request still waiting in the
        // channel is not cancelled here and runs later.
        runningIncrementalSyncs[accountId]?.cancel()
    }

    internal suspend fun runIncrementalLoop() {
        // Each request is awaited before the next is received, so passes of all accounts never
        // overlap.
        for (request in pendingIncrementalSyncs) {
            // The pass is a separate child of the supervised scope, so cancelling it through the
            // map stops only this pass. Its failure stays in the deferred and reaches the caller
            // instead of ending the loop.
            val pass = scope.async { runIncrementalSync(request) }
            runningIncrementalSyncs[request.accountId] = pass
            // runCatching turns success, failure or CancellationException into a Result, and
            // completeWith hands that Result to the waiting caller.
            request.done.completeWith(runCatching { pass.await() })
            // The two-argument remove deletes the entry only while it still maps to this pass.
            runningIncrementalSyncs.remove(request.accountId, pass)
        }
    }

    internal suspend fun runImapInitialSync(
        account: AccountEntity,
        accountId: UUID,
        secret: String,
        onProgress: suspend (SyncPhase, Double) -> Unit,
    ) {
        val existing = dataCoordinator.getImapCheckpoint(accountId)
        // A started but unfinished bootstrap resumes from its stored progress and window.
        val resumes = existing?.initialSyncStartedAt != null && existing.initialSyncCompletedAt == null
        val startedAt = existing?.initialSyncStartedAt?.takeIf { resumes } ?: Instant.now()
        val cutoff = existing?.initialSyncCutoffDate?.takeIf { resumes }
            ?: startedAt.minus(INITIAL_SYNC_WINDOW_DAYS, ChronoUnit.DAYS)
        // The !! holds because resumes is true only when existing is non-null. Mutable copies are
        // made so each batch can update them.
        val progressByFolder = if (resumes) existing!!.highestUidPerMailbox.toMutableMap() else mutableMapOf()
        val uidValidityByPath = if (resumes) existing!!.uidValidityPerMailbox.toMutableMap() else mutableMapOf()
        // Only a fresh run records its empty progress, start time and cutoff here; a resumed run
        // already has them stored.
        if (!resumes) persistBootstrapProgress(accountId, progressByFolder, uidValidityByPath, startedAt, cutoff)

        onProgress(SyncPhase.FETCHING_FOLDERS, 0.1)
        val lease = readTransport.acquire(account, secret)
        try {
            val mailboxes = syncedMailboxes(account, lease.session)
            onProgress(SyncPhase.SYNCING_MESSAGES, 0.2)
            mailboxes.forEachIndexed { index, mailbox ->
                val uidValidity = lease.session.mailboxUidValidity(mailbox)?.toInt()
                // Progress under another UIDVALIDITY names other messages, so the folder starts over.
                if (uidValidity != uidValidityByPath[mailbox]) progressByFolder.remove(mailbox)
                uidValidity?.let { uidValidityByPath[mailbox] = it }
                // Zero when the folder has no progress, which lets every UID pass the filter
                // below, since IMAP UIDs start at 1.
                val done = progressByFolder[mailbox] ?: 0
                // The search is by date against the cutoff; the UID filter then skips what an
                // earlier attempt already imported.
                val uids = lease.session.searchMessages(ImapSearchQuery.Since(cutoff), mailbox)
                    .filter { it > done }
                    .sorted()
                // Example: 120 new UIDs give batches of 50, 50 and 20. Because the list is sorted,
                // after the second batch the folder's progress is its 100th UID, and a crash
                // during the third batch repeats at most 20 messages.
                uids.chunked(BATCH_SIZE).forEach { batch ->
                    importMessages(lease.session, account, mailbox, batch)
                    progressByFolder[mailbox] = batch.last()
                    persistBootstrapProgress(accountId, progressByFolder, uidValidityByPath, startedAt, cutoff)
                }
                // With INBOX and Sent, progress reads 0.575 after the first folder and 0.95 after
                // the second. The list always holds INBOX, so its size is never zero.
                onProgress(SyncPhase.SYNCING_MESSAGES, 0.2 + 0.75 * (index + 1) / mailboxes.size)
            }
        } finally {
            readTransport.release(lease)
        }

        onProgress(SyncPhase.REIDENTIFYING_GROUPS, 0.95)
        dataCoordinator.reidentifyGroups(accountId)
        val completedAt = Instant.now()
        // Only here does the checkpoint get a completion time. That makes later bootstraps start
        // fresh instead of resuming, and incremental passes reuse this cutoff.
        dataCoordinator.setImapCheckpoint(
            accountId,
            SyncCheckpoint(
                highestUidPerMailbox = progressByFolder,
                uidValidityPerMailbox = uidValidityByPath,
                initialSyncStartedAt = startedAt,
                initialSyncCutoffDate = cutoff,
                initialSyncCompletedAt = completedAt,
                lastSyncDate = completedAt,
            ),
        )
        onProgress(SyncPhase.COMPLETED, 1.0)
    }

    internal suspend fun saveBootstrapProgressCheckpoint(
        accountId: UUID,
        progressByFolder: Map<String, Int>,
        uidValidityByPath: Map<String, Int>,
        initialSyncStartedAt: Instant,
        historyCutoff: Instant,
    ) {
        // toMap copies both maps, so later changes to the caller's mutable maps do not reach the
        // stored checkpoint. No completion time or last-sync date is set.
        dataCoordinator.setImapCheckpoint(
            accountId,
            SyncCheckpoint(
                highestUidPerMailbox = progressByFolder.toMap(),
                uidValidityPerMailbox = uidValidityByPath.toMap(),
                initialSyncStartedAt = initialSyncStartedAt,
                initialSyncCutoffDate = historyCutoff,
            ),
        )
    }

    /**
     * Fetches the bodies of new, still unhydrated mail persisted since [checkedAt], so the
     * notifications that follow can show them.
     */
    suspend fun hydrateNotificationCandidates(
        accountId: UUID,
        serverToken: String,
        checkedAt: Instant,
        limit: Int,
    ) {
        // A missing account throws before any server work starts.
        val account = dataCoordinator.getAccount(accountId) ?: throw SyncError.NoActiveAccount(accountId)
        if (account.serverFamily == ServerFamily.EXCHANGE) {
            // Exchange accounts hand off to the hydrator with the same limit; checkedAt is not
            // used on this path.
            ewsBodyHydrator.hydratePending(account, serverToken, limit)
            return
        }
        val targets = dataCoordinator.getNotificationHydrationTargets(accountId, checkedAt, limit)
        // With no targets, it returns before a connection is opened.
        if (targets.isEmpty()) return
        val lease = readTransport.acquire(account, serverToken)
        try {
            // Targets are grouped by mailbox, and each one is fetched by its own UID using the
            // part paths stored for it.
            val records = targets.groupBy { it.mailbox }.flatMap { (mailbox, inMailbox) ->
                inMailbox.map { target ->
                    val textParts = target.textParts.map { it.toTextPartInfo() }
                    // Parts the server returns as null are dropped, leaving a map of path to
                    // content for the parser.
                    val fetched = MessageFetchResult(
                        uid = target.uid,
                        mailboxName = mailbox,
                        bodyParts = lease.session.fetchSpecificParts(target.uid, textParts.map { it.pathString }, mailbox)
                            .filterValues { it != null }.mapValues { it.value!! },
                    )
                    HydratedMessageRecord(
                        target.emailMessageId,
                        mimeParser.parseWithAnalysis(fetched, BodyStructureAnalysis(textParts = textParts)),
                    )
                }
            }
            dataCoordinator.hydrateMessageBodies(records, accountId, bodyCleaner)
        } finally {
            readTransport.release(lease)
        }
    }

    private suspend fun runIncrementalSync(request: IncrementalRequest) {
        val account = dataCoordinator.getAccount(request.accountId) ?: throw SyncError.NoActiveAccount(request.accountId)
        when (account.serverFamily) {
            ServerFamily.EXCHANGE -> {
                ewsSyncAdapter.performIncrementalSync(account, request.credential)
                // A body-hydration failure is swallowed, so the incremental sync that already ran
                // still counts as done; failures of the adapter call do propagate.
                runCatching { ewsBodyHydrator.hydratePending(account, request.credential) }
            }
            ServerFamily.STANDARD_MAIL -> runImapIncrementalSync(account, request)
        }
        // Reached only when nothing above threw, so COMPLETED means the pass succeeded.
        request.onProgress(SyncPhase.COMPLETED, 1.0)
    }

    private suspend fun runImapIncrementalSync(account: AccountEntity, request: IncrementalRequest) {
        // With no checkpoint, no folder has a highest UID, so every folder goes through the window
        // search.
        val checkpoint = dataCoordinator.getImapCheckpoint(account.id) ?: SyncCheckpoint()
        // Reuses the bootstrap's cutoff; without one, the window is counted 30 days back from now.
        val cutoff = checkpoint.initialSyncCutoffDate
            ?: Instant.now().minus(INITIAL_SYNC_WINDOW_DAYS, ChronoUnit.DAYS)
        val highestUids = checkpoint.highestUidPerMailbox.toMutableMap()
        val uidValidities = checkpoint.uidValidityPerMailbox.toMutableMap()
        var changedGroups = false
        val lease = readTransport.acquire(account, request.credential)
        try {
            // An explicit mailbox set skips listing; null means INBOX plus the Sent folder.
            val mailboxes = request.mailboxes ?: syncedMailboxes(account, lease.session)
            request.onProgress(SyncPhase.SYNCING_MESSAGES, 0.2)
            for (mailbox in mailboxes) {
                val uidValidity = lease.session.mailboxUidValidity(mailbox)?.toInt()
                // As in the bootstrap, a UIDVALIDITY change clears the folder's highest UID, so
                // the search below falls back to the window.
                if (uidValidity != uidValidities[mailbox]) highestUids.remove(mailbox)
                uidValidity?.let { uidValidities[mailbox] = it }
                val highest = highestUids[mailbox]
                // Without a known UID the folder is read over the initial window again; messages
                // already stored are skipped by their identity.
                val uids = if (highest == null) {
                    lease.session.searchMessages(ImapSearchQuery.Since(cutoff), mailbox)
                } else {
                    // The filter keeps only UIDs above the stored highest, in case the search
                    // returns older ones.
                    lease.session.searchMessagesSinceUid(highest + 1, mailbox).filter { it > highest }
                }.sorted()
                uids.chunked(BATCH_SIZE).forEach { batch ->
                    changedGroups = importMessages(lease.session, account, mailbox, batch) || changedGroups
                    // This is kept in memory only. The checkpoint is written after all folders, so
                    // a failure leaves the previous checkpoint in place and the next pass reads
                    // these messages again.
                    highestUids[mailbox] = batch.last()
                }
            }
        } finally {
            readTransport.release(lease)
        }
        // Groups are re-identified only when some batch reported an identity change.
        if (changedGroups) dataCoordinator.reidentifyGroups(account.id)
        dataCoordinator.setImapCheckpoint(
            account.id,
            checkpoint.copy(
                highestUidPerMailbox = highestUids,
                uidValidityPerMailbox = uidValidities,
                lastSyncDate = Instant.now(),
            ),
        )
    }

    /** INBOX, and the account's Sent folder when the server lists it. */
    private suspend fun syncedMailboxes(account: AccountEntity, session: MailboxReadSession): List<String> {
        // The Sent folder is kept only when the server lists it as selectable under exactly that
        // name.
        val sent = account.sentFolderName?.takeIf { name ->
            session.listMailboxes().any { it.isSelectable && it.selectableName == name }
        }
        // INBOX always comes first, so the list is never empty.
        return listOfNotNull(INBOX, sent)
    }

    /**
     * Stores the messages' metadata, then fetches their text parts and stores the cleaned bodies.
     * Returns whether a group gained an identity, so groups are re-identified.
     */
    private suspend fun importMessages(
        session: MailboxReadSession,
        account: AccountEntity,
        mailbox: String,
        uids: List<Int>,
    ): Boolean {
        val fetched = session.fetchMessagesMetadataOnly(uids, mailbox)
        val persisted = dataCoordinator.persistInboundMetadata(fetched, account.id)
        // Messages without text parts keep only the metadata stored above.
        val withText = fetched.filter { it.bodyStructureAnalysis.textParts.isNotEmpty() }
        // Messages with the same part paths share one fetch. Example: two messages with paths
        // [1.1, 1.2] and one with [1] need two fetches.
        val records = withText.groupBy { record -> record.bodyStructureAnalysis.textParts.map { it.pathString } }
            .flatMap { (paths, group) ->
                val parts = session.fetchSpecificParts(group.map { it.uid }, paths, mailbox)
                group.map { record ->
                    val bodyParts = parts[record.uid].orEmpty().filterValues { it != null }.mapValues { it.value!! }
                    // Each record is keyed by the identity that dataCoordinator derives from the
                    // metadata.
                    HydratedMessageRecord(
                        with(dataCoordinator) { record.messageIdentity() },
                        mimeParser.parseWithAnalysis(record.copy(bodyParts = bodyParts), record.bodyStructureAnalysis),
                    )
                }
            }
        dataCoordinator.hydrateMessageBodies(records, account.id, bodyCleaner)
        // Only the metadata step decides the return value.
        return persisted.didChangeGroupIdentity
    }

    /**
     * A path string such as 1.2 becomes [1, 2]; segments that are not numbers are dropped.
     */
    private fun StoredTextPartDescriptor.toTextPartInfo() = TextPartInfo(
        path = pathString.split('.').mapNotNull { it.toIntOrNull() },
        pathString = pathString,
        subtype = subtype,
        encoding = encoding,
        charset = charset,
        isInMultipartAlternative = isInMultipartAlternative,
        disposition = disposition,
        hasFilename = hasFilename,
    )

    private class IncrementalRequest(
        val accountId: UUID,
        val credential: String,
        val mailboxes: Set<String>?,
        val onProgress: suspend (SyncPhase, Double) -> Unit,
    ) {
        // Completed by the loop with the pass's outcome; the submitting caller awaits it.
        val done = CompletableDeferred<Unit>()
    }

    private companion object {
        const val INBOX = "INBOX"
        /**
         * Width of the bootstrap window, and of the fallback window used by incremental passes.
         */
        const val INITIAL_SYNC_WINDOW_DAYS = 30L
        /**
         * UIDs per metadata fetch, and how often bootstrap progress is saved.
         */
        const val BATCH_SIZE = 50
    }
}
