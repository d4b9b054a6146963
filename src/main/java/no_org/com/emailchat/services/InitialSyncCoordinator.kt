/*
 * Runs a background initial sync for the selected account and exposes its phase, progress and
 * error through a nullable StateFlow. ensureInitialSyncIfNeeded checks for a selected account,
 * baseline completion and connectivity, then under a mutex launches runSync unless a sync job is
 * already active. runSync passes the performer's progress callbacks into the status, then either
 * clears the status and calls onCompleted, or hands the error to handleFailure. handleFailure may
 * schedule a delayed retry through ensureInitialSyncIfNeeded. syncJob, autoResumeJob and
 * autoResumeAttempts are shared by these paths, and cancelInitialSync resets all of them along
 * with the status.
 */
package no_org.com.emailchat.services

import android.content.Context
import android.util.Log

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import no_org.com.emailchat.R
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.viewmodels.SelectedAccountProviding

class InitialSyncCoordinator(
    private val context: Context,
    private val dataStore: SelectedAccountProviding,
    private val baselineSyncState: BaselineSyncStateProviding,
    private val syncPerformer: InitialSyncPerforming,
    private val networkStatusProvider: NetworkStatusProviding,
    private val scope: CoroutineScope,
    private val onCompleted: suspend (UUID) -> Unit = {}
) {
    // Null means no sync is tracked; a non-null value belongs to one account id, and progress or
    // failure updates for any other account are ignored.
    private val _status = MutableStateFlow<InitialSyncStatus?>(null)
    val status: StateFlow<InitialSyncStatus?> = _status.asStateFlow()

    private var syncJob: Job? = null
    private var autoResumeJob: Job? = null
    // Counts consecutive auto-resumes and is reset to 0 on success or cancel, so at most 3 retries
    // follow one another before a failure is shown.
    private var autoResumeAttempts = 0
    // Guards only the check-and-launch in ensureInitialSyncIfNeeded; cancelInitialSync and
    // handleFailure write the job fields without it.
    private val mutex = Mutex()

    suspend fun ensureInitialSyncIfNeeded(reason: String) {
        val account: AccountEntity = dataStore.getSelectedAccount() ?: run {
            Log.d(TAG, "Skipping initial sync ($reason): no selected account")
            return
        }

        // When the account is already synced, any leftover status for it is dropped and nothing is
        // started.
        if (baselineSyncState.isBaselineSyncComplete(account.id)) {
            clearStatusFor(account.id)
            return
        }

        val networkStatus = networkStatusProvider.currentStatus
        if (!networkStatus.isConnected) {
            Log.d(TAG, "Deferring initial sync ($reason): offline")
            // While offline the status stays at NOT_STARTED with the offline message, and nothing
            // is scheduled, so a later call is needed to start the sync.
            _status.value = InitialSyncStatus(
                accountId = account.id,
                phase = SyncPhase.NOT_STARTED,
                progress = 0.0,
                errorMessage = context.getString(R.string.initial_sync_offline)
            )
            return
        }

        var shouldLog = false
        // Checking and launching under one lock keeps two concurrent callers from starting two
        // syncs; a caller that finds an active job returns without touching the status.
        mutex.withLock {
            if (syncJob?.isActive == true) {
                return@withLock
            }

            shouldLog = true
            _status.value = InitialSyncStatus(
                accountId = account.id,
                phase = SyncPhase.FETCHING_FOLDERS,
                progress = INITIAL_PROGRESS
            )
            syncJob = scope.launch {
                runSync(account.id)
            }
        }
        // shouldLog is true only when this call launched the job.
        if (shouldLog) {
            Log.d(TAG, "Started background initial sync accountId=${account.id} trigger=$reason")
        }
    }

    fun cancelInitialSync() {
        autoResumeJob?.cancel()
        autoResumeJob = null
        syncJob?.cancel()
        syncJob = null
        autoResumeAttempts = 0
        _status.value = null
    }

    suspend fun cancelInitialSyncAndAwait(accountId: UUID) {
        // Only skip when a sync for a different account is being tracked
        val currentAccountId = _status.value?.accountId
        // With no tracked status, or a status for the same account, cancellation goes ahead.
        if (currentAccountId != null && currentAccountId != accountId) return

        // Capture the jobs first, because cancelInitialSync nulls them and join would have
        // nothing to wait on.
        val resumeJob = autoResumeJob
        val job = syncJob
        cancelInitialSync()
        resumeJob?.join()
        job?.join()
    }

    internal suspend fun runSync(accountId: UUID) {
        try {
            // Progress is clamped, so 1.2 becomes 1.0 and -0.1 becomes 0.0; updates are dropped
            // once the status is cleared or tracks another account.
            syncPerformer.performInitialSync(accountId) { phase, progress ->
                val current = _status.value
                if (current != null && current.accountId == accountId) {
                    _status.value = current.copy(
                        phase = phase,
                        progress = progress.coerceIn(0.0, 1.0)
                    )
                }
            }
            finishSuccessfully(accountId)
        } catch (cancellation: CancellationException) {
            // Rethrowing keeps a cancelled sync from being reported as FAILED and lets the job end
            // as cancelled.
            throw cancellation
        } catch (error: Throwable) {
            handleFailure(accountId, error)
        }
    }

    private suspend fun finishSuccessfully(accountId: UUID) {
        autoResumeAttempts = 0
        Log.d(TAG, "Background initial sync completed accountId=$accountId")
        clearStatusFor(accountId)
        // The status is cleared in any case, but onCompleted runs only while this account is still
        // selected, and its errors are only logged.
        if (dataStore.getSelectedAccount()?.id != accountId) return

        try {
            onCompleted(accountId)
        } catch (error: Throwable) {
            Log.w(TAG, "Post-initial-sync handoff failed accountId=$accountId", error)
        }
    }

    private suspend fun handleFailure(accountId: UUID, error: Throwable) {
        // Resuming needs an interruption-type error, fewer than 3 earlier attempts and a live
        // connection; a fourth interruption in a row falls through to FAILED.
        if (
            ConnectionInterruptionClassifier.isConnectionInterruption(error) &&
            autoResumeAttempts < MAX_AUTO_RESUME_ATTEMPTS &&
            networkStatusProvider.currentStatus.isConnected
        ) {
            autoResumeAttempts++
            Log.d(
                TAG,
                "Initial sync interrupted; auto-resuming " +
                    "(attempt $autoResumeAttempts/$MAX_AUTO_RESUME_ATTEMPTS)"
            )
            _status.value?.takeIf { it.accountId == accountId }?.let {
                _status.value = it.copy(errorMessage = null)
            }
            // Nulling the job lets the retry two seconds later launch a fresh job instead of
            // treating this one as active.
            syncJob = null
            autoResumeJob = scope.launch {
                delay(AUTO_RESUME_DELAY_MILLIS)
                ensureInitialSyncIfNeeded("auto-resume after interruption")
            }
            return
        }

        Log.e(TAG, "Background initial sync failed accountId=$accountId", error)
        val current = _status.value
        // The error's localized message is preferred, with the generic string used when it is
        // null.
        if (current?.accountId == accountId) {
            _status.value = current.copy(
                phase = SyncPhase.FAILED,
                errorMessage = error.localizedMessage ?: context.getString(R.string.initial_sync_failed)
            )
        }
    }

    // The status is cleared only when it belongs to the given account, so another account's status
    // survives.
    private fun clearStatusFor(accountId: UUID) {
        if (_status.value?.accountId == accountId) {
            _status.value = null
        }
    }

    private companion object {
        const val TAG = "EmailChatSync"
        const val INITIAL_PROGRESS = 0.1
        const val AUTO_RESUME_DELAY_MILLIS = 2_000L
        const val MAX_AUTO_RESUME_ATTEMPTS = 3
    }
}
