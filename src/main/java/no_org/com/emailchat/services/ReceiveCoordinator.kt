/*
 * Keeps one account's live mail receive running: starting, pausing, resuming and stopping a watch,
 * reconnecting with capped exponential backoff, and shutting down on auth loss. startWatch and
 * resumeWatch launch a connect coroutine. connect fetches a credential, then either launches an
 * Exchange polling loop for EWS or, for IMAP, acquires a lease from the transport and picks an
 * IDLE or NOOP strategy for the watch loop. Watch signals become dirty marks or refresh requests
 * on the SyncArbiter, which is also told of each pause, disconnect, reconnect and auth
 * interruption. Shared fields are guarded by stateMutex, and watchGeneration is bumped on every
 * teardown so that coroutines from an earlier watch see the mismatch and quit.
 */
package no_org.com.emailchat.services

import android.util.Log
import java.util.UUID
import kotlin.math.pow
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ReceiveTransportType

/**
 * The defaults give eight reconnect attempts, with delays starting at 2 s and capped at 120 s. The
 * default scope uses a SupervisorJob, so a failing watch coroutine does not cancel the scope or
 * its siblings.
 */
class ReceiveCoordinator internal constructor(
    private val watchTransport: MailboxWatchTransport,
    private val syncArbiter: SyncArbiter,
    private val credentialProvider: suspend (AccountEntity) -> String,
    private val exchangeLivePollScopeResolver: ExchangeLivePollScopeResolving,
    internal val exchangeWatchStrategy: LiveReceiveStrategy = ExchangePollingWatcher(),
    private val coroutineScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("ReceiveCoordinator")),
    private val maxReconnectAttempts: Int = DEFAULT_MAX_RECONNECT_ATTEMPTS,
    private val baseReconnectDelayMillis: Long = DEFAULT_BASE_RECONNECT_DELAY_MILLIS,
    private val reconnectCapMillis: Long = DEFAULT_RECONNECT_CAP_MILLIS
) {
    @Volatile
    var state: ReceiveConnectionState = ReceiveConnectionState.DISCONNECTED
        private set

    /**
     * Invoked from handleAuthLoss on whichever coroutine detected the loss. While it is null, an
     * auth loss still stops the watch but notifies no one.
     */
    @Volatile
    private var onAuthRequired: (() -> Unit)? = null

    fun setAuthRequiredHandler(handler: () -> Unit) {
        onAuthRequired = handler
    }

    /**
     * Guards the fields below. Kotlin's Mutex is not reentrant, so methods take it in short
     * separate blocks rather than nesting them.
     */
    private val stateMutex = Mutex()
    private var activeAccount: AccountEntity? = null
    /**
     * Whichever path nulls this field under the lock is the one that invalidates the lease. This
     * way each lease is invalidated by exactly the code that detached it.
     */
    private var activeLease: MailboxWatchLease? = null
    private var connectJob: Job? = null
    private var watchLoopJob: Job? = null
    /**
     * The attempt number passed to the next reconnect. It is reset to 0 when a watch loop starts
     * and set to maxReconnectAttempts when backoff runs out.
     */
    private var currentReconnectAttempt: Int = 0
    /**
     * True only inside a teardown and cleared right after it. While set, errors thrown by the jobs
     * being cancelled are not mistaken for connection failures and trigger no reconnect.
     */
    private var intentionallyDisconnecting: Boolean = false

    /**
     * Each launched coroutine captures this value. When a later stop, pause, resume or auth loss
     * increments it, the coroutine's work is abandoned.
     */
    @Volatile
    internal var watchGeneration: Int = 0
        private set

    /**
     * Always tears down any previous watch first, then reads the generation that stopInternal just
     * produced. If a stop runs between the following lock blocks, the generation no longer matches
     * and setup is abandoned without launching anything. Transports other than IMAP and EWS simply
     * leave the state DISCONNECTED.
     */
    suspend fun startWatch(entity: AccountEntity) {
        stopInternal()
        val generation = stateMutex.withLock { watchGeneration }

        if (entity.receiveTransport != ReceiveTransportType.IMAP && entity.receiveTransport != ReceiveTransportType.EWS) {
            state = ReceiveConnectionState.DISCONNECTED
            return
        }

        // Resets the scope resolver for this account id before the new watch can poll.
        exchangeLivePollScopeResolver.reset(entity.id)

        val superseded = stateMutex.withLock {
            if (generation != watchGeneration) {
                true
            } else {
                intentionallyDisconnecting = false
                activeAccount = entity
                currentReconnectAttempt = 0
                state = ReceiveConnectionState.ACTIVE
                false
            }
        }
        if (superseded) {
            Log.i(TAG, "startWatch superseded during setup account=${entity.emailAddress}")
            return
        }

        // Seeds the arbiter with the stored lastSyncDate before the connect job is launched.
        syncArbiter.seedLastSuccessfulSyncDate(entity.id, entity.lastSyncDate)

        // Launching inside the lock records connectJob together with the generation check. A
        // concurrent stop therefore either sees and cancels the job, or prevents its launch.
        val launched = stateMutex.withLock {
            if (generation != watchGeneration) {
                false
            } else {
                connectJob = coroutineScope.launch { startWatchConnect(entity, generation) }
                true
            }
        }
        if (launched) {
            Log.i(TAG, "Starting live receive for ${entity.emailAddress}")
        } else {
            Log.i(TAG, "startWatch superseded during setup account=${entity.emailAddress}")
        }
    }

    /**
     * Under the lock: a different or absent account leads to a full start. The same account when
     * PAUSED or BACKOFF_EXHAUSTED resumes. The same account when DISCONNECTED starts. Any other
     * state for the same account, such as ACTIVE or DEGRADED, does nothing. The chosen action runs
     * after the lock is released.
     */
    suspend fun startOrResumeWatch(entity: AccountEntity) {
        val action = stateMutex.withLock {
            val isSameAccount = activeAccount?.id == entity.id
            when {
                !isSameAccount -> StartOrResumeAction.START
                state == ReceiveConnectionState.PAUSED || state == ReceiveConnectionState.BACKOFF_EXHAUSTED -> {
                    StartOrResumeAction.RESUME
                }

                state == ReceiveConnectionState.DISCONNECTED -> StartOrResumeAction.START
                else -> StartOrResumeAction.NONE
            }
        }
        when (action) {
            StartOrResumeAction.START -> startWatch(entity)
            StartOrResumeAction.RESUME -> resumeWatch()
            StartOrResumeAction.NONE -> Unit
        }
    }

    /**
     * Only pauses from a live state. It keeps activeAccount so resumeWatch can restart, and tells
     * the arbiter that a catch-up is needed on resume.
     */
    suspend fun pauseWatch() {
        val accountId = stateMutex.withLock {
            val account = activeAccount
            val canPause = account != null &&
                state != ReceiveConnectionState.PAUSED &&
                state != ReceiveConnectionState.DISCONNECTED &&
                state != ReceiveConnectionState.BACKOFF_EXHAUSTED &&
                state != ReceiveConnectionState.AUTH_REQUIRED
            if (account == null || !canPause) {
                return@withLock null
            }
            // Bumping the generation before cancelling makes any in-flight connect or loop code
            // see a mismatch, even if it passes a suspension point before cancellation reaches it.
            watchGeneration++
            intentionallyDisconnecting = true
            connectJob?.cancel()
            connectJob = null
            watchLoopJob?.cancel()
            watchLoopJob = null
            val leaseToInvalidate = activeLease
            activeLease = null
            state = ReceiveConnectionState.PAUSED
            // The lease is invalidated while the mutex is still held, so no other start or stop
            // can interleave with it.
            leaseToInvalidate?.let { invalidateLeaseQuietly(it) }
            account.id
        }
        // Once the flag is cleared, the bumped generation alone keeps stale coroutines from
        // acting.
        stateMutex.withLock { intentionallyDisconnecting = false }
        if (accountId == null) {
            return
        }
        syncArbiter.watchPaused(accountId, requiresCatchUpOnResume = true)
    }

    /**
     * The bare return inside the inline withLock exits resumeWatch itself. So toResume is non-null
     * whenever the log line runs. The reconnect counter restarts at 0, and the generation bump
     * makes any leftover coroutine stale.
     */
    suspend fun resumeWatch() {
        val toResume = stateMutex.withLock {
            val account = activeAccount
            val canResume = (state == ReceiveConnectionState.PAUSED ||
                state == ReceiveConnectionState.BACKOFF_EXHAUSTED) &&
                account != null
            if (!canResume) {
                return
            }
            intentionallyDisconnecting = false
            connectJob?.cancel()
            watchGeneration++
            val generation = watchGeneration
            state = ReceiveConnectionState.ACTIVE
            currentReconnectAttempt = 0
            connectJob = coroutineScope.launch {
                resumeWatchConnect(account!!, generation)
            }
            account
        }
        Log.i(TAG, "Resuming live receive for ${toResume!!.emailAddress}")
    }

    /**
     * Fully stops the watch and clears the active account.
     */
    suspend fun stopWatch() {
        stopInternal()
    }

    /**
     * Stops only when the given account is the active one. Note that the check and the stop take
     * the lock separately.
     */
    suspend fun stopWatchFor(accountId: UUID) {
        if (stateMutex.withLock { activeAccount?.id } != accountId) {
            return
        }
        stopInternal()
    }

    /**
     * Performs the same teardown as pauseWatch and also ends in PAUSED with the account kept. The
     * difference is that the arbiter is told watchDisconnected rather than watchPaused.
     */
    suspend fun suspendForNetworkLoss() {
        val accountId = stateMutex.withLock {
            val account = activeAccount
            val canSuspend = account != null &&
                state != ReceiveConnectionState.PAUSED &&
                state != ReceiveConnectionState.DISCONNECTED &&
                state != ReceiveConnectionState.BACKOFF_EXHAUSTED &&
                state != ReceiveConnectionState.AUTH_REQUIRED
            if (account == null || !canSuspend) {
                return@withLock null
            }
            watchGeneration++
            intentionallyDisconnecting = true
            connectJob?.cancel()
            connectJob = null
            watchLoopJob?.cancel()
            watchLoopJob = null
            val leaseToInvalidate = activeLease
            activeLease = null
            state = ReceiveConnectionState.PAUSED
            leaseToInvalidate?.let { invalidateLeaseQuietly(it) }
            account.id
        }
        stateMutex.withLock { intentionallyDisconnecting = false }
        if (accountId == null) {
            return
        }
        syncArbiter.watchDisconnected(accountId)
    }

    /**
     * Makes one connection attempt, with attemptNumber starting at 0. Cancellation is rethrown.
     * Failures during teardown or after supersession are dropped. Auth errors go to
     * handleAuthLoss. Other failures go to scheduleReconnect, which calls connect again in the
     * same coroutine with the attempt number plus one.
     */
    internal suspend fun connect(
        entity: AccountEntity,
        attemptNumber: Int,
        generation: Int
    ) {
        if (generation != watchGeneration) {
            return
        }

        val credential = try {
            credentialProvider(entity)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (intentionallyDisconnecting || generation != watchGeneration) {
                return
            }
            if (isAuthError(e)) {
                handleAuthLoss(entity, "Auth loss resolving credential")
                return
            }
            scheduleReconnect(entity, attemptNumber, generation)
            return
        }

        // Exchange/EWS accounts don't have an IMAP watch transport — skip to polling
        if (entity.receiveTransport == ReceiveTransportType.EWS) {
            Log.i(TAG, "Exchange account — using ExchangePollingWatcher account=${entity.emailAddress}")
            // The polling loop is launched only if no teardown has happened since the credential
            // fetch.
            stateMutex.withLock {
                if (generation == watchGeneration) {
                    watchLoopJob = coroutineScope.launch {
                        connectWatchLoop(entity, credential, generation)
                    }
                }
            }
            return
        }

        val lease = try {
            watchTransport.acquireWatchSession(entity, credential)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (intentionallyDisconnecting || generation != watchGeneration) {
                return
            }
            if (isAuthError(e)) {
                handleAuthLoss(entity, "Auth loss during connect")
                return
            }
            scheduleReconnect(entity, attemptNumber, generation)
            return
        }

        // If the watch was superseded while the session was being acquired, no one else holds this
        // lease. It must therefore be invalidated here.
        val attached = stateMutex.withLock {
            if (generation != watchGeneration) {
                false
            } else {
                activeLease = lease
                true
            }
        }
        if (!attached) {
            invalidateLeaseQuietly(lease)
            return
        }

        // A failed IDLE probe detaches and invalidates the lease that was just attached before the
        // retry is scheduled.
        val supportsIdle = try {
            lease.session.supportsIdle()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (intentionallyDisconnecting || generation != watchGeneration) {
                return
            }
            tearDownActiveWatchSession()
            scheduleReconnect(entity, attemptNumber, generation)
            return
        }

        // Uses IDLE when the server supports it and falls back to NOOP polling otherwise.
        // receiveMode is used only in the log.
        val receiveMode = if (supportsIdle) {
            ReceiveMode.IDLE
        } else {
            ReceiveMode.NOOP
        }
        val liveReceiveStrategy = if (supportsIdle) {
            IdleWatcher(lease.session)
        } else {
            NoopPoller(lease.session)
        }

        Log.i(TAG, "Watch session acquired account=${entity.emailAddress} mode=$receiveMode")
        stateMutex.withLock {
            if (generation == watchGeneration) {
                watchLoopJob = coroutineScope.launch {
                    connectWatchLoopWithStrategy(liveReceiveStrategy, entity, credential, generation)
                }
            }
        }
    }

    private enum class StartOrResumeAction {
        START,
        RESUME,
        NONE
    }

    /**
     * Resets the reconnect counter, so each loop that starts successfully restarts backoff from
     * the first delay. A normal return from run counts as an unexpected termination unless a
     * teardown is under way.
     */
    internal suspend fun runWatchLoop(
        liveReceiveStrategy: LiveReceiveStrategy,
        entity: AccountEntity,
        initialCredential: String,
        generation: Int
    ) {
        if (generation != watchGeneration) return
        if (currentReconnectAttempt != 0) {
            stateMutex.withLock { currentReconnectAttempt = 0 }
        }
        state = ReceiveConnectionState.ACTIVE
        syncArbiter.watchReconnected(entity.id, initialCredential)

        try {
            liveReceiveStrategy.run(mailbox = WATCH_MAILBOX) { event ->
                // Signals from a superseded watch generation are ignored
                handleWatchSignal(generation, entity, initialCredential, event)
            }

            if (!intentionallyDisconnecting && generation == watchGeneration) {
                handleUnexpectedWatchTermination(entity, "watch_loop_ended", generation)
            }
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (intentionallyDisconnecting || generation != watchGeneration) {
                Log.d(TAG, "Watch error during intentional teardown account=${entity.emailAddress}", error)
                return
            }

            if (isAuthError(error)) {
                handleAuthLoss(entity, "Auth loss during watch")
                return
            }

            handleUnexpectedWatchTermination(entity, error.toString(), generation)
        }
    }

    /**
     * Drops the event during a teardown, for an account that is no longer active, or when the
     * state is neither ACTIVE nor DEGRADED (for example PAUSED or BACKOFF_EXHAUSTED).
     */
    internal suspend fun handleWatchEvent(
        event: MailboxWatchSignal,
        entity: AccountEntity,
        credential: String
    ) {
        if (intentionallyDisconnecting) {
            return
        }
        if (stateMutex.withLock { activeAccount?.id } != entity.id || (state != ReceiveConnectionState.ACTIVE && state != ReceiveConnectionState.DEGRADED)) {
            return
        }
        when (event) {
            is MailboxWatchSignal.ContentChanged -> {
                // A folder-scoped signal names its folder; any other scope falls back to INBOX.
                val mailboxName = (event.scope as? MailboxScope.Folder)?.name ?: WATCH_MAILBOX
                syncArbiter.markDirty(
                    source = "content_changed",
                    mailbox = mailboxName,
                    accountId = entity.id,
                    credential = credential
                )
            }
            is MailboxWatchSignal.ReadStateChanged -> {
                val mailboxName = (event.scope as? MailboxScope.Folder)?.name ?: WATCH_MAILBOX
                syncArbiter.markDirty(
                    source = "read_state_changed",
                    mailbox = mailboxName,
                    accountId = entity.id,
                    credential = credential
                )
            }
            // EWS accounts go through scope resolution. IMAP accounts request a LivePoll refresh
            // with null target mailboxes.
            MailboxWatchSignal.CatchUpRecommended -> {
                if (entity.receiveTransport == ReceiveTransportType.EWS) {
                    handleExchangeCatchUp(entity, credential)
                } else {
                    syncArbiter.requestRefresh(
                        RefreshReason.LivePoll,
                        entity.id,
                        credential,
                        null,
                        null
                    )
                }
            }
        }
    }

    /**
     * Non-auth failures can move the state to DEGRADED and are then rethrown, so the caller sees
     * the tick fail. Auth failures stop the watch instead and return normally.
     */
    private suspend fun handleExchangeCatchUp(entity: AccountEntity, credential: String) {
        val decision = try {
            exchangeLivePollScopeResolver.resolveDecision(
                account = entity,
                credential = credential,
                now = System.currentTimeMillis()
            )
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (isAuthError(error)) {
                handleAuthLoss(entity, "Auth loss during Exchange live scope resolution")
                return
            }
            Log.e(TAG, "exchange_poll_tick_failed account=${entity.emailAddress} error=$error")
            transitionExchangeStateToDegradedIfNeeded(error)
            throw error
        }

        // Resolution suspends, so the account and teardown flag are checked again before
        // refreshing.
        val currentAccountId = stateMutex.withLock { activeAccount?.id }
        if (currentAccountId != entity.id || intentionallyDisconnecting) {
            return
        }

        val result = syncArbiter.requestRefresh(
            RefreshReason.LivePoll,
            entity.id,
            credential,
            decision.targetMailboxes,
            null
        )
        // The outcome is recorded for every result, failures included, before any state change or
        // rethrow.
        exchangeLivePollScopeResolver.recordLivePollResult(
            result = result,
            accountId = entity.id,
            decision = decision,
            completedAt = System.currentTimeMillis()
        )
        // Completed or Skipped moves the state from DEGRADED back to ACTIVE. Failed either stops
        // the watch on auth loss or degrades and rethrows.
        when (result) {
            is SyncRefreshResult.Completed -> {
                Log.i(TAG, "exchange_poll_tick_refreshed account=${entity.emailAddress}")
                transitionExchangeStateToActiveIfNeeded()
            }

            is SyncRefreshResult.Skipped -> {
                Log.i(TAG, "exchange_poll_tick_skipped account=${entity.emailAddress} reason=${result.reason}")
                transitionExchangeStateToActiveIfNeeded()
            }
            is SyncRefreshResult.Failed -> {
                if (isAuthError(result.cause)) {
                    handleAuthLoss(entity, "Auth loss during Exchange live refresh")
                    return
                }
                Log.e(TAG, "exchange_poll_tick_failed account=${entity.emailAddress} error=${result.cause}")
                transitionExchangeStateToDegradedIfNeeded(result.cause)
                throw result.cause
            }
        }
    }

    /**
     * Changes only DEGRADED. Any other state, including PAUSED or AUTH_REQUIRED, is left as it is.
     */
    private fun transitionExchangeStateToActiveIfNeeded() {
        if (state != ReceiveConnectionState.DEGRADED) {
            return
        }
        Log.i(TAG, "exchange_watch_state_transition from=degraded to=active")
        state = ReceiveConnectionState.ACTIVE
    }

    /**
     * Only errors that the classifier calls connection interruptions degrade the state. Other
     * errors leave it unchanged, though the caller still rethrows them.
     */
    private fun transitionExchangeStateToDegradedIfNeeded(error: Throwable) {
        if (state == ReceiveConnectionState.DEGRADED || !ConnectionInterruptionClassifier.isConnectionInterruption(error)) {
            return
        }
        Log.w(TAG, "exchange_watch_state_transition from=$state to=degraded")
        state = ReceiveConnectionState.DEGRADED
    }

    /**
     * Retries with exponential backoff until maxReconnectAttempts. With the defaults, attempts 0
     * through 5 wait 2, 4, 8, 16, 32 and 64 s. Attempts 6 and 7 would wait 128 and 256 s but are
     * capped at 120 s. Attempt 8 gives up.
     */
    private suspend fun scheduleReconnect(
        entity: AccountEntity,
        attemptNumber: Int,
        generation: Int
    ) {
        if (intentionallyDisconnecting || generation != watchGeneration) {
            return
        }

        // BACKOFF_EXHAUSTED persists until resumeWatch or a new start.
        if (attemptNumber >= maxReconnectAttempts) {
            Log.w(TAG, "Max reconnect attempts reached account=${entity.emailAddress}")
            stateMutex.withLock {
                currentReconnectAttempt = maxReconnectAttempts
                state = ReceiveConnectionState.BACKOFF_EXHAUSTED
            }
            return
        }

        val delayMillis = minOf(
            (baseReconnectDelayMillis * 2.0.pow(attemptNumber)).toLong(),
            reconnectCapMillis
        )
        val nextAttempt = attemptNumber + 1
        stateMutex.withLock {
            currentReconnectAttempt = nextAttempt
            // The state stays ACTIVE while waiting, so handleWatchEvent and pause still treat the
            // watch as live during backoff.
            state = ReceiveConnectionState.ACTIVE
        }
        Log.i(
            TAG,
            "reconnect_attempt attempt=$nextAttempt delay=${delayMillis}ms account=${entity.emailAddress}"
        )
        // The delay is cancellable, so a teardown cancelling the job ends the wait with a
        // CancellationException.
        delay(delayMillis)
        // The check is repeated because a pause or stop could have happened during the delay.
        if (intentionallyDisconnecting || generation != watchGeneration) {
            return
        }
        connect(entity, nextAttempt, generation)
    }

    /**
     * Ignored when superseded. Otherwise the session is dropped, the arbiter is told, and a retry
     * is scheduled in the calling coroutine.
     */
    private suspend fun handleUnexpectedWatchTermination(
        entity: AccountEntity,
        reason: String,
        generation: Int
    ) {
        if (generation != watchGeneration) {
            return
        }
        Log.w(TAG, "watch_failed account=${entity.emailAddress} error=$reason")
        tearDownActiveWatchSession()
        syncArbiter.watchDisconnected(entity.id)
        // Uses the shared counter, which runWatchLoop reset to 0. For example, a loop that starts
        // and then drops retries after 2000 ms with the default base.
        scheduleReconnect(entity, currentReconnectAttempt, generation)
    }

    /**
     * AUTH_REQUIRED is set before the handler runs and before teardown. Neither stopForAuthLoss
     * nor stopInternal overwrites it.
     */
    private suspend fun handleAuthLoss(entity: AccountEntity, message: String) {
        Log.e(TAG, "[${entity.emailAddress}] $message")
        stateMutex.withLock {
            state = ReceiveConnectionState.AUTH_REQUIRED
        }
        onAuthRequired?.invoke()
        stopForAuthLoss(entity)
    }

    /**
     * Unlike a pause, this clears activeAccount, so a later startOrResumeWatch performs a full
     * start. The arbiter is told after the jobs are cancelled but before the lease is released.
     */
    private suspend fun stopForAuthLoss(entity: AccountEntity) {
        stateMutex.withLock {
            watchGeneration++
            intentionallyDisconnecting = true
            connectJob?.cancel()
            connectJob = null
            watchLoopJob?.cancel()
            watchLoopJob = null
        }
        syncArbiter.watchAuthInterrupted(entity.id)
        val leaseToInvalidate = stateMutex.withLock {
            val lease = activeLease
            activeLease = null
            activeAccount = null
            currentReconnectAttempt = 0
            lease
        }
        leaseToInvalidate?.let { invalidateLeaseQuietly(it) }
        stateMutex.withLock {
            intentionallyDisconnecting = false
        }
    }

    /**
     * Shared by startWatch, stopWatch and stopWatchFor. It keeps an AUTH_REQUIRED state visible
     * and otherwise ends DISCONNECTED. It tells the arbiter of the pause with no catch-up
     * required, and makes no call at all when no account was active.
     */
    private suspend fun stopInternal() {
        val accountId = stateMutex.withLock {
            val account = activeAccount
            watchGeneration++
            intentionallyDisconnecting = true
            connectJob?.cancel()
            connectJob = null
            watchLoopJob?.cancel()
            watchLoopJob = null
            val leaseToInvalidate = activeLease
            activeLease = null
            activeAccount = null
            currentReconnectAttempt = 0
            if (state != ReceiveConnectionState.AUTH_REQUIRED) {
                state = ReceiveConnectionState.DISCONNECTED
            }
            leaseToInvalidate?.let { invalidateLeaseQuietly(it) }
            account?.id
        }
        stateMutex.withLock {
            intentionallyDisconnecting = false
        }
        accountId?.let {
            syncArbiter.watchPaused(it, requiresCatchUpOnResume = false)
        } ?: Unit
    }

    /**
     * When called from the watch loop's own coroutine, it does not cancel that coroutine, so the
     * caller can go on to schedule a reconnect. From any other coroutine it cancels the loop.
     * Account and state are left untouched.
     */
    private suspend fun tearDownActiveWatchSession() {
        val callerJob = currentCoroutineContext()[Job]
        val leaseToInvalidate = stateMutex.withLock {
            if (watchLoopJob !== callerJob) {
                watchLoopJob?.cancel()
                watchLoopJob = null
            }
            val lease = activeLease
            activeLease = null
            lease
        }
        leaseToInvalidate?.let { invalidateLeaseQuietly(it) }
    }

    /**
     * Cancellation still propagates. Any other invalidate failure is logged at debug level and
     * dropped, so teardown always finishes.
     */
    private suspend fun invalidateLeaseQuietly(lease: MailboxWatchLease) {
        try {
            watchTransport.invalidate(lease)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.d(TAG, "Lease invalidate error (ignored)", e)
        }
    }

    /**
     * The message check also catches errors of other types, case-insensitively. For example, an
     * error reading "Authentication failed" counts as auth loss.
     */
    private fun isAuthError(error: Throwable): Boolean {
        return error is TransportError.AuthenticationFailed ||
            error is AuthError.ProviderNotSupported ||
            error is AuthError.TokenExpired ||
            error.message?.contains("authentication", ignoreCase = true) == true
    }

    /**
     * Default backoff settings and the mailbox watched for IMAP and used as the fallback for
     * signals without a folder.
     */
    private companion object {
        const val TAG = "EmailChatReceive"
        const val WATCH_MAILBOX = "INBOX"
        const val DEFAULT_MAX_RECONNECT_ATTEMPTS = 8
        const val DEFAULT_BASE_RECONNECT_DELAY_MILLIS = 2_000L
        const val DEFAULT_RECONNECT_CAP_MILLIS = 120_000L
    }
}
