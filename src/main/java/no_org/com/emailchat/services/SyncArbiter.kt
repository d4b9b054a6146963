/*
 * Coordinates incremental mail syncs per account so that at most one sync pipeline runs per
 * account at a time, and decides when a refresh is skipped, merged into a queued follow-up, or
 * started. Triggers arrive as dirty-mailbox marks (debounced), explicit refresh requests, user
 * refreshes and watch-session lifecycle events. Each trigger reads and updates a per-account
 * AccountState under one shared mutex. A started pipeline loops in runSyncPipeline until no queued
 * follow-up, mid-sync dirt or pending reconnect catch-up remains. Callers wait on the pipeline's
 * CompletableDeferred for the result.
 */
package no_org.com.emailchat.services

import android.util.Log
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncArbiter(
    private val syncEngine: IncrementalSyncPerforming,
    private val coroutineScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("SyncArbiter")
    ),
    private val nowProvider: () -> Instant = { Instant.now() },
    internal val debounceIntervalMillis: Long = DEFAULT_DEBOUNCE_INTERVAL_MILLIS,
    private val minimumAutomaticRefreshIntervalMillis: Long = DEFAULT_MIN_AUTOMATIC_REFRESH_MILLIS,
    private val minimumLivePollIntervalMillis: Long = DEFAULT_MIN_LIVE_POLL_MILLIS,
    private val stuckSyncTimeoutMillis: Long = DEFAULT_STUCK_SYNC_TIMEOUT_MILLIS,
    private val staleSyncThresholdMillis: Long = DEFAULT_STALE_SYNC_THRESHOLD_MILLIS,
) {
    // Read once per sync pass in runSyncPipeline. It is invoked only after a completed pass whose
    // reason passes shouldProcessNotifications.
    @Volatile
    internal var automaticSyncCompletedHandler: (suspend (UUID, Instant) -> Unit)? = null

    // Read and written only by handleNetworkPathChange, outside stateMutex; starts null, so the
    // first CONNECTED event yields NONE.
    private var lastNetworkPathStatus: NetworkPathStatus? = null
    // Guards accountStates and every AccountState field. kotlinx Mutex is not reentrant, so code
    // holding it must never call executeRefresh or another method that locks it.
    private val stateMutex = Mutex()
    private val accountStates = mutableMapOf<UUID, AccountState>()

    fun setAutomaticSyncCompletedHandler(handler: (suspend (UUID, Instant) -> Unit)?) {
        automaticSyncCompletedHandler = handler
    }

    suspend fun seedLastSuccessfulSyncDate(accountId: UUID, lastSuccessfulSyncDate: Instant?) {
        if (lastSuccessfulSyncDate == null) return

        stateMutex.withLock {
            val state = accountState(accountId)
            val existingDate = state.lastSuccessfulSyncDate
            if (existingDate == null || existingDate.isBefore(lastSuccessfulSyncDate)) {
                state.lastSuccessfulSyncDate = lastSuccessfulSyncDate
            }
        }
    }

    // Records the mailbox as dirty, then lets a debounce timer start a refresh of all dirty
    // mailboxes. While a pipeline runs it only flags the mailbox, and runSyncPipeline picks that
    // up as a follow-up.
    suspend fun markDirty(source: String, mailbox: String, accountId: UUID, credential: String) {
        Log.d(TAG, "markDirty source=$source mailbox=$mailbox account=$accountId")

        stateMutex.withLock {
            val state = accountState(accountId)
            val mailboxState = state.dirtyMailboxes.getOrPut(mailbox) { MailboxDirtyState() }
            mailboxState.dirtySinceLastSync = true

            // The return leaves markDirty because withLock is inline. The lock is still released.
            if (state.activePipeline != null) {
                mailboxState.dirtyWhileSyncRunning = true
                return
            }

            // Restarting the timer and bumping the generation makes a burst of marks collapse into
            // one refresh. For example, marks at 0 ms and 1000 ms give generations 3 and 4, and
            // only the job for 4 survives, firing at 2500 ms with the default 1500 ms.
            state.debounceJob?.cancel()
            state.debounceGeneration += 1
            val generation = state.debounceGeneration
            state.debounceJob = coroutineScope.launch {
                delay(debounceIntervalMillis)
                runDebouncedDirtyRefresh(
                    mailbox = mailbox,
                    accountId = accountId,
                    credential = credential,
                    generation = generation,
                )
            }
        }
    }

    // Returns Skipped without syncing when the request falls inside the cooldown, or when a live
    // watch already covers a foreground request. Otherwise it runs or coalesces via
    // executeRefresh.
    suspend fun requestRefresh(
        reason: RefreshReason,
        accountId: UUID,
        credential: String,
        mailboxes: Set<String>? = null,
        onProgress: (suspend (SyncPhase, Double) -> Unit)? = null,
    ): SyncRefreshResult {
        // The decision is made under the lock and the result is returned, because executeRefresh
        // takes the lock again itself.
        val skippedResult = stateMutex.withLock {
            val state = accountState(accountId)
            val hasDirtyMailboxes = dirtyMailboxNames(state) != null
            val catchUpNeeded = state.requiresCatchUpAfterReconnect
            val minimumInterval = minimumRefreshInterval(reason)
            val isCooldownBypass = bypassesCooldown(reason)
            val lastSuccessfulSyncDate = state.lastSuccessfulSyncDate
            // Cooldown example: last success at T, now T+20 s, and reason not LivePoll, so 20_000
            // < 30_000 and the request is skipped. AppResume and ReconnectCatchUp, dirty
            // mailboxes, a pending catch-up or no recorded success all bypass this check.
            if (
                !isCooldownBypass &&
                !catchUpNeeded &&
                !hasDirtyMailboxes &&
                lastSuccessfulSyncDate != null &&
                nowProvider().toEpochMilli() - lastSuccessfulSyncDate.toEpochMilli() < minimumInterval
            ) {
                SyncRefreshResult.Skipped(SyncRefreshSkipReason.COOLDOWN)
            } else if (
                !catchUpNeeded &&
                !hasDirtyMailboxes &&
                reason is RefreshReason.Foreground &&
                state.isWatchActive
            ) {
                SyncRefreshResult.Skipped(SyncRefreshSkipReason.WATCH_ALREADY_ACTIVE)
            } else {
                null
            }
        }

        if (skippedResult != null) {
            return skippedResult
        }

        return executeRefresh(
            reason = reason,
            accountId = accountId,
            credential = credential,
            mailboxes = mailboxes,
            onProgress = onProgress,
        )
    }

    // Marks the watch as down. A sync running at this moment may have missed changes, so a
    // catch-up is required on reconnect. The generation bump makes any debounce job already past
    // its delay return without syncing.
    suspend fun watchDisconnected(accountId: UUID) {
        stateMutex.withLock {
            val state = accountState(accountId)
            state.isWatchActive = false
            state.watchDisconnectedAt = nowProvider()
            if (state.activePipeline != null) {
                state.requiresCatchUpAfterReconnect = true
            }
            state.debounceJob?.cancel()
            state.debounceJob = null
            state.debounceGeneration += 1
        }
    }

    // With requiresCatchUpOnResume false, both timestamps end up null, so a later watchReconnected
    // does not refresh. With true, the pause time is kept for the comparison in catchUpNeeded.
    suspend fun watchPaused(accountId: UUID, requiresCatchUpOnResume: Boolean) {
        stateMutex.withLock {
            val state = accountState(accountId)
            state.isWatchActive = false
            state.watchDisconnectedAt = null
            state.watchPausedAt = if (requiresCatchUpOnResume) nowProvider() else null
            if (!requiresCatchUpOnResume) {
                state.requiresCatchUpAfterReconnect = false
            }
            state.debounceJob?.cancel()
            state.debounceJob = null
            state.debounceGeneration += 1
        }
    }

    // Sets both the pause time and the catch-up flag, so the next watchReconnected always
    // refreshes.
    suspend fun watchAuthInterrupted(accountId: UUID) {
        stateMutex.withLock {
            val state = accountState(accountId)
            state.isWatchActive = false
            state.watchDisconnectedAt = null
            state.watchPausedAt = nowProvider()
            state.requiresCatchUpAfterReconnect = true
            state.debounceJob?.cancel()
            state.debounceJob = null
            state.debounceGeneration += 1
        }
    }

    // Decides under the lock whether a catch-up is needed and clears the disconnect/pause markers.
    // The ReconnectCatchUp refresh runs outside the lock and its result is discarded.
    suspend fun watchReconnected(accountId: UUID, credential: String) {
        val shouldRefresh = stateMutex.withLock {
            val state = accountState(accountId)
            state.isWatchActive = true
            // A reconnect with no prior disconnect or pause, such as the first connect, never
            // triggers a catch-up.
            if (state.watchDisconnectedAt != null || state.watchPausedAt != null) {
                val needsCatchUp = catchUpNeeded(state)
                state.watchDisconnectedAt = null
                state.watchPausedAt = null
                needsCatchUp
            } else {
                false
            }
        }

        if (!shouldRefresh) return

        executeRefresh(
            reason = RefreshReason.ReconnectCatchUp,
            accountId = accountId,
            credential = credential,
            mailboxes = null,
            onProgress = null,
        )
    }

    // A user refresh joins a running pipeline instead of queuing behind it, unless that pipeline
    // has run longer than stuckSyncTimeoutMillis. In that case the sync is cancelled, its
    // completion awaited, and a fresh Manual refresh started.
    suspend fun performUserInitiatedRefresh(
        accountId: UUID,
        credential: String,
        onProgress: (suspend (SyncPhase, Double) -> Unit)? = null,
    ): SyncRefreshResult {
        val activePipelineSnapshot = stateMutex.withLock {
            val state = accountState(accountId)
            state.activePipeline?.let { pipeline ->
                val startedAt = state.inFlightSyncStartedAt
                // Example: started 100 s ago with the default 90 s timeout, so 100_000 > 90_000
                // and the pipeline counts as stuck. With no start time recorded it never counts as
                // stuck.
                val isStuck = startedAt?.let {
                    nowProvider().toEpochMilli() - it.toEpochMilli() > stuckSyncTimeoutMillis
                } ?: false
                pipeline to isStuck
            }
        }

        if (activePipelineSnapshot != null) {
            val (pipeline, isStuck) = activePipelineSnapshot
            if (isStuck) {
                Log.w(TAG, "User refresh — in-flight sync appears stuck, cancelling")
                syncEngine.cancelIncrementalSync(accountId)
                // Waiting for the cancelled pipeline clears activePipeline first. Otherwise the
                // following executeRefresh would only coalesce.
                pipeline.await()
            } else {
                return pipeline.await()
            }
        }

        return executeRefresh(
            reason = RefreshReason.Manual,
            accountId = accountId,
            credential = credential,
            mailboxes = null,
            onProgress = onProgress,
        )
    }

    // Maps connectivity transitions to watch-session actions. Repeated DISCONNECTED events yield
    // NONE after the first, and CONNECTED resumes only directly after a DISCONNECTED.
    suspend fun handleNetworkPathChange(
        status: NetworkPathStatus,
        canResumeWatch: Boolean,
    ): ReachabilityAction {
        val previousStatus = lastNetworkPathStatus
        lastNetworkPathStatus = status

        return when (status) {
            NetworkPathStatus.DISCONNECTED -> if (previousStatus == NetworkPathStatus.DISCONNECTED) {
                ReachabilityAction.NONE
            } else {
                ReachabilityAction.SUSPEND_WATCH_SESSION
            }

            NetworkPathStatus.CONNECTED -> if (
                canResumeWatch && previousStatus == NetworkPathStatus.DISCONNECTED
            ) {
                ReachabilityAction.RESUME_WATCH_SESSION
            } else {
                ReachabilityAction.NONE
            }

            NetworkPathStatus.INTERFACE_CHANGED -> if (canResumeWatch) {
                ReachabilityAction.RESTART_WATCH_SESSION
            } else {
                ReachabilityAction.NONE
            }
        }
    }

    // Tears down all per-account state, cancels the engine's sync, waits for the running pipeline
    // to end, and only then drops the account entry.
    suspend fun cancelAccountWork(accountId: UUID) {
        val pipeline = stateMutex.withLock {
            val state = accountState(accountId)
            val activePipeline = state.activePipeline
            state.debounceJob?.cancel()
            state.debounceJob = null
            state.activePipeline = null
            state.queuedFollowUp = null
            state.dirtyMailboxes.clear()
            state.isWatchActive = false
            state.watchDisconnectedAt = null
            state.watchPausedAt = null
            state.requiresCatchUpAfterReconnect = false
            state.inFlightSyncStartedAt = null
            state.debounceGeneration += 1
            activePipeline
        }

        syncEngine.cancelIncrementalSync(accountId)
        pipeline?.await()
        // Removal happens after the await because the finishing pipeline calls accountState, which
        // recreates the entry. Removing earlier would leave that recreated entry behind.
        stateMutex.withLock {
            accountStates.remove(accountId)
        }
    }

    // Starts a pipeline if none is active and waits for its result. Otherwise it folds the request
    // into the single queued follow-up and returns COALESCED at once.
    private suspend fun executeRefresh(
        reason: RefreshReason,
        accountId: UUID,
        credential: String,
        mailboxes: Set<String>?,
        onProgress: (suspend (SyncPhase, Double) -> Unit)?,
    ): SyncRefreshResult {
        val outcome = stateMutex.withLock {
            val state = accountState(accountId)
            if (state.activePipeline != null) {
                // Merging keeps every reason in order, but the latest caller's credential and
                // onProgress replace earlier ones. Mailbox merge example: queued {Inbox} plus
                // incoming {Sent} gives {Inbox, Sent}, and a null on either side gives null,
                // meaning all mailboxes.
                val existing = state.queuedFollowUp
                val mergedReasons = existing?.reasons.orEmpty() + reason
                val mergedMailboxes = mergeQueuedMailboxes(
                    existing = existing?.mailboxes,
                    incoming = mailboxes,
                    hadExisting = existing != null,
                )
                state.queuedFollowUp = QueuedSync(
                    credential = credential,
                    reasons = mergedReasons,
                    mailboxes = mergedMailboxes,
                    onProgress = onProgress,
                )
                ExecuteRefreshOutcome.Coalesced
            } else {
                val pipeline = CompletableDeferred<SyncRefreshResult>()
                state.activePipeline = pipeline
                // Launched in coroutineScope, so the sync is not cancelled when the awaiting
                // caller is. Any throwable still completes the deferred, so awaiters never hang.
                coroutineScope.launch {
                    try {
                        val result = runSyncPipeline(
                            initialReason = reason,
                            accountId = accountId,
                            credential = credential,
                            mailboxes = mailboxes,
                            onProgress = onProgress,
                        )
                        pipeline.complete(result)
                    } catch (error: Throwable) {
                        pipeline.complete(SyncRefreshResult.Failed(error))
                    }
                }
                ExecuteRefreshOutcome.Started(pipeline)
            }
        }

        return when (outcome) {
            is ExecuteRefreshOutcome.Started -> outcome.pipeline.await()
            ExecuteRefreshOutcome.Coalesced -> SyncRefreshResult.Skipped(SyncRefreshSkipReason.COALESCED)
        }
    }

    // Runs sync passes in a loop. After each pass it records the outcome under the lock, then
    // picks the next pass in this order: queued follow-up, mailboxes dirtied mid-sync, then one
    // reconnect catch-up.
    internal suspend fun runSyncPipeline(
        initialReason: RefreshReason,
        accountId: UUID,
        credential: String,
        mailboxes: Set<String>?,
        onProgress: (suspend (SyncPhase, Double) -> Unit)?,
    ): SyncRefreshResult {
        var reason = initialReason
        var currentCredential = credential
        var currentMailboxes = mailboxes
        var currentOnProgress = onProgress
        var finalResult: SyncRefreshResult = SyncRefreshResult.Completed
        // Limits the reconnect catch-up to one extra pass per pipeline run, so repeated
        // interruptions cannot loop forever.
        var didQueueReconnectCatchUp = false

        // Keeps syncing while queued follow-ups, mailboxes dirtied mid-sync or a pending catch-up remain.
        while (true) {
            // Captured before the sync and passed to the completion handler, so it marks the start
            // of the window the pass covered.
            val startedAt = nowProvider()
            stateMutex.withLock {
                accountState(accountId).inFlightSyncStartedAt = startedAt
            }

            // Cancellation becomes Skipped(CANCELLED) rather than propagating. This is what lets
            // cancelIncrementalSync end the loop cleanly below.
            val result = try {
                syncEngine.performIncrementalSync(
                    accountId,
                    currentCredential,
                    currentMailboxes,
                    currentOnProgress ?: { _, _ -> },
                )
                SyncRefreshResult.Completed
            } catch (cancellation: CancellationException) {
                SyncRefreshResult.Skipped(SyncRefreshSkipReason.CANCELLED)
            } catch (error: Throwable) {
                Log.w(TAG, "Sync failed reason=$reason account=$accountId", error)
                SyncRefreshResult.Failed(error)
            }
            finalResult = result

            // Handler failures are logged only; they never change the sync result.
            if (result is SyncRefreshResult.Completed && shouldProcessNotifications(reason)) {
                val handler = automaticSyncCompletedHandler
                if (handler != null) {
                    try {
                        handler(accountId, startedAt)
                    } catch (error: Throwable) {
                        Log.w(TAG, "Notification processing failed account=$accountId", error)
                    }
                }
            }

            val nextStep = stateMutex.withLock {
                val state = accountState(accountId)
                state.inFlightSyncStartedAt = null

                when (result) {
                    SyncRefreshResult.Completed -> {
                        state.lastSuccessfulSyncDate = nowProvider()
                        state.requiresCatchUpAfterReconnect = false
                        // Only the flags from before the pass are cleared, and only for the
                        // mailboxes this pass covered; dirtyWhileSyncRunning survives for the
                        // follow-up below.
                        clearDirtySinceLastSync(state, currentMailboxes)
                    }

                    is SyncRefreshResult.Failed -> {
                        // Only failures classified as connection interruptions arm a catch-up.
                        // Other failures end the loop unless follow-ups remain.
                        if (isConnectionInterruption(result.cause)) {
                            state.requiresCatchUpAfterReconnect = true
                        }
                    }

                    is SyncRefreshResult.Skipped -> {
                        // A cancelled pass drops queued work and mid-sync dirt and releases the
                        // pipeline slot. Dirty-since-last-sync flags remain, so a later refresh
                        // still covers those mailboxes.
                        if (result.reason == SyncRefreshSkipReason.CANCELLED) {
                            state.queuedFollowUp = null
                            clearDirtyWhileSyncRunning(state)
                            state.activePipeline = null
                            return@withLock NextStep.Done
                        }
                    }
                }

                val queuedFollowUp = state.queuedFollowUp
                if (queuedFollowUp != null) {
                    // The queued request is dropped only if this pass completed, nothing got dirty
                    // meanwhile, and the pass's scope covered the request. For example, completed
                    // {Inbox, Sent} covers requested {Inbox}, and a completed null scope covers
                    // anything.
                    val queuedMatchesCurrentScope =
                        result is SyncRefreshResult.Completed &&
                            !hasDirtyWhileSyncRunning(state) &&
                            syncScopeCovers(
                                completed = currentMailboxes,
                                requested = queuedFollowUp.mailboxes,
                            )

                    if (queuedMatchesCurrentScope) {
                        state.queuedFollowUp = null
                    } else {
                        // The follow-up adds mailboxes dirtied mid-sync to the queued scope. The
                        // lock is held from here until the next pass's state is chosen, so no mark
                        // is lost between the decision and the next pass.
                        val dirtyMailboxes = mailboxesDirtyWhileSyncRunning(state)
                        val followUpRequest = QueuedSync(
                            credential = queuedFollowUp.credential,
                            reasons = queuedFollowUp.reasons,
                            mailboxes = mergeSyncScopes(queuedFollowUp.mailboxes, dirtyMailboxes),
                            onProgress = queuedFollowUp.onProgress,
                        )
                        clearDirtyWhileSyncRunning(state)
                        state.queuedFollowUp = null
                        // Uses the most recently queued reason, which decides cooldown-free
                        // notification handling for the next pass.
                        return@withLock NextStep.Continue(
                            reason = followUpRequest.reasons.lastOrNull() ?: RefreshReason.Foreground,
                            credential = followUpRequest.credential,
                            mailboxes = followUpRequest.mailboxes,
                            onProgress = followUpRequest.onProgress,
                        )
                    }
                }

                // The linked map keeps insertion order, so the reason names the earliest-marked
                // mailbox while the pass covers all of them.
                val dirtyMailbox = firstMailboxDirtyWhileSyncRunning(state)
                if (dirtyMailbox != null) {
                    val mailboxes = mailboxesDirtyWhileSyncRunning(state)
                    clearDirtyWhileSyncRunning(state)
                    return@withLock NextStep.Continue(
                        reason = RefreshReason.IdleEvent(dirtyMailbox),
                        credential = credential,
                        mailboxes = mailboxes,
                        onProgress = null,
                    )
                }

                if (
                    state.requiresCatchUpAfterReconnect &&
                    state.isWatchActive &&
                    !didQueueReconnectCatchUp
                ) {
                    didQueueReconnectCatchUp = true
                    return@withLock NextStep.Continue(
                        reason = RefreshReason.ReconnectCatchUp,
                        credential = credential,
                        mailboxes = null,
                        onProgress = null,
                    )
                }

                // The slot is cleared inside the same locked block that found no more work. A
                // request arriving afterwards therefore starts a new pipeline instead of
                // coalescing into one that is ending.
                state.activePipeline = null
                NextStep.Done
            }

            when (nextStep) {
                is NextStep.Continue -> {
                    reason = nextStep.reason
                    currentCredential = nextStep.credential
                    currentMailboxes = nextStep.mailboxes
                    currentOnProgress = nextStep.onProgress
                }

                NextStep.Done -> return finalResult
            }
        }
    }

    // Body of the debounce job. It does nothing if a newer markDirty or a watch/cancel event
    // bumped the generation after this job was scheduled.
    internal suspend fun runDebouncedDirtyRefresh(
        mailbox: String,
        accountId: UUID,
        credential: String,
        generation: Long,
    ) {
        val mailboxes = stateMutex.withLock {
            val state = accountState(accountId)
            if (state.debounceGeneration != generation) {
                null
            } else {
                // Clearing the job reference before syncing stops a later markDirty from
                // cancelling this already-running refresh.
                state.debounceJob = null
                dirtyMailboxNames(state)
            }
        } ?: return

        executeRefresh(
            reason = RefreshReason.IdleEvent(mailbox),
            accountId = accountId,
            credential = credential,
            mailboxes = mailboxes,
            onProgress = null,
        )
    }

    // Creates state on first use; callers must hold stateMutex.
    private fun accountState(accountId: UUID): AccountState {
        return accountStates.getOrPut(accountId) { AccountState() }
    }

    // Checks run in order, and the first match wins. Because a set disconnect time returns true, a
    // reconnect after a disconnect always refreshes, and the staleness check applies only after a
    // pause. Staleness example: last success 6 min ago, with the default 5 min threshold, gives
    // 360_000 > 300_000, so true.
    private fun catchUpNeeded(state: AccountState): Boolean {
        if (state.requiresCatchUpAfterReconnect) return true
        if (dirtyMailboxNames(state) != null) return true
        // After a pause, a missing last success or a success older than the pause forces a
        // catch-up.
        state.watchPausedAt?.let { watchPausedAt ->
            val lastSyncDate = state.lastSuccessfulSyncDate ?: return true
            if (lastSyncDate.isBefore(watchPausedAt)) return true
        }
        if (state.watchDisconnectedAt != null) return true

        val lastSuccessfulSyncDate = state.lastSuccessfulSyncDate ?: return false
        return nowProvider().toEpochMilli() - lastSuccessfulSyncDate.toEpochMilli() > staleSyncThresholdMillis
    }

    // LivePoll uses a shorter cooldown (15 s by default) than the other automatic reasons (30 s).
    private fun minimumRefreshInterval(reason: RefreshReason): Long {
        return when (reason) {
            RefreshReason.LivePoll -> minimumLivePollIntervalMillis
            else -> minimumAutomaticRefreshIntervalMillis
        }
    }

    private fun bypassesCooldown(reason: RefreshReason): Boolean {
        return when (reason) {
            RefreshReason.AppResume -> true
            RefreshReason.ReconnectCatchUp -> true
            else -> false
        }
    }

    private fun firstMailboxDirtyWhileSyncRunning(state: AccountState): String? {
        return state.dirtyMailboxes.entries.firstOrNull { it.value.dirtyWhileSyncRunning }?.key
    }

    // Returns null instead of an empty set, so callers can test for presence with a null check.
    private fun mailboxesDirtyWhileSyncRunning(state: AccountState): Set<String>? {
        return state.dirtyMailboxes
            .filterValues { it.dirtyWhileSyncRunning }
            .keys
            .toSet()
            .ifEmpty { null }
    }

    private fun hasDirtyWhileSyncRunning(state: AccountState): Boolean {
        return mailboxesDirtyWhileSyncRunning(state) != null
    }

    // Null when nothing is dirty. Passed as a scope, it is never null in the sense of all
    // mailboxes, because callers check first or fall back via ?: return.
    private fun dirtyMailboxNames(state: AccountState): Set<String>? {
        return state.dirtyMailboxes
            .filterValues { it.dirtySinceLastSync || it.dirtyWhileSyncRunning }
            .keys
            .toSet()
            .ifEmpty { null }
    }

    private fun clearDirtyWhileSyncRunning(state: AccountState) {
        state.dirtyMailboxes.values.forEach { it.dirtyWhileSyncRunning = false }
        pruneClean(state)
    }

    // A null scope stands for every mailbox.
    private fun clearDirtySinceLastSync(state: AccountState, mailboxes: Set<String>?) {
        state.dirtyMailboxes
            .filterKeys { mailboxes == null || it in mailboxes }
            .values.forEach { it.dirtySinceLastSync = false }
        pruneClean(state)
    }

    // Keeps the map free of clean entries, so the dirty-name queries return null once all flags
    // are cleared.
    private fun pruneClean(state: AccountState) {
        state.dirtyMailboxes.entries
            .filter { !it.value.dirtySinceLastSync && !it.value.dirtyWhileSyncRunning }
            .map { it.key }
            .forEach { state.dirtyMailboxes.remove(it) }
    }

    // hadExisting separates an absent queued request from a queued one whose mailboxes are null
    // (all mailboxes). Only the latter makes the merge widen to null.
    private fun mergeQueuedMailboxes(
        existing: Set<String>?,
        incoming: Set<String>?,
        hadExisting: Boolean,
    ): Set<String>? {
        if (!hadExisting) return incoming
        if (existing == null || incoming == null) return null
        return existing + incoming
    }

    private fun mergeSyncScopes(lhs: Set<String>?, rhs: Set<String>?): Set<String>? {
        if (lhs == null || rhs == null) return null
        return lhs + rhs
    }

    // Example: completed {Inbox}, requested null gives false, since a full sync was asked for but
    // only Inbox ran. Requested empty gives true.
    private fun syncScopeCovers(completed: Set<String>?, requested: Set<String>?): Boolean {
        if (completed == null) return true
        if (requested == null) return false
        if (requested.isEmpty()) return true
        return requested.all { it in completed }
    }

    private fun isConnectionInterruption(error: Throwable): Boolean {
        return ConnectionInterruptionClassifier.isConnectionInterruption(error)
    }

    // Notification handling is skipped for Manual, Foreground and BackgroundRefresh passes.
    private fun shouldProcessNotifications(reason: RefreshReason): Boolean {
        return reason != RefreshReason.Manual &&
            reason != RefreshReason.Foreground &&
            reason != RefreshReason.BackgroundRefresh
    }

    private data class QueuedSync(
        val credential: String,
        val reasons: List<RefreshReason>,
        val mailboxes: Set<String>?,
        val onProgress: (suspend (SyncPhase, Double) -> Unit)?,
    )

    // dirtySinceLastSync is cleared by a completed pass covering the mailbox.
    // dirtyWhileSyncRunning is set only while a pipeline is active and drives follow-up passes.
    private data class MailboxDirtyState(
        var dirtySinceLastSync: Boolean = false,
        var dirtyWhileSyncRunning: Boolean = false,
    )

    private class AccountState {
        val dirtyMailboxes = linkedMapOf<String, MailboxDirtyState>()
        var debounceJob: Job? = null
        /**
         * Incremented on every debounce reschedule or invalidation; a debounce job compares it
         * against the value it captured.
         */
        var debounceGeneration: Long = 0
        /**
         * Non-null exactly while a pipeline runs for the account; at most one at a time.
         */
        var activePipeline: CompletableDeferred<SyncRefreshResult>? = null
        /**
         * At most one queued request per account; later requests merge into it.
         */
        var queuedFollowUp: QueuedSync? = null
        var lastSuccessfulSyncDate: Instant? = null
        var inFlightSyncStartedAt: Instant? = null
        var isWatchActive: Boolean = false
        var watchDisconnectedAt: Instant? = null
        var watchPausedAt: Instant? = null
        var requiresCatchUpAfterReconnect: Boolean = false
    }

    private sealed interface ExecuteRefreshOutcome {
        data class Started(val pipeline: CompletableDeferred<SyncRefreshResult>) : ExecuteRefreshOutcome
        data object Coalesced : ExecuteRefreshOutcome
    }

    private sealed interface NextStep {
        data class Continue(
            val reason: RefreshReason,
            val credential: String,
            val mailboxes: Set<String>?,
            val onProgress: (suspend (SyncPhase, Double) -> Unit)?,
        ) : NextStep

        data object Done : NextStep
    }

    private companion object {
        const val TAG = "EmailChatArbiter"
        /**
         * Debounce delay for dirty marks, minimum automatic and live-poll cooldowns, stuck-sync
         * age for user refreshes, and staleness age for reconnect catch-ups, all in milliseconds.
         */
        const val DEFAULT_DEBOUNCE_INTERVAL_MILLIS = 1500L
        const val DEFAULT_MIN_AUTOMATIC_REFRESH_MILLIS = 30_000L
        const val DEFAULT_MIN_LIVE_POLL_MILLIS = 15_000L
        const val DEFAULT_STUCK_SYNC_TIMEOUT_MILLIS = 90_000L
        const val DEFAULT_STALE_SYNC_THRESHOLD_MILLIS = 300_000L
    }
}
