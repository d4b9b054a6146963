/*
 * Watches the stream of network status snapshots and turns each change in connectivity or
 * transport set into a path event. It passes that event to the sync arbiter together with the
 * current foreground flag. The arbiter's reachability action then suspends, resumes or restarts
 * the live receive watch. Resuming needs a selected account whose baseline sync is complete;
 * otherwise it starts the initial sync instead. Queued outbound mail is flushed separately, on
 * each offline-to-online step.
 */
package no_org.com.emailchat.services

import android.util.Log
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.AccountEntity

/**
 * Bridges connectivity callbacks into protocol-safe recovery and outbound queue flush.
 */
class NetworkPathCoordinator(
    private val networkMonitor: NetworkMonitor,
    private val syncArbiter: SyncArbiter,
    private val receiveCoordinator: ReceiveCoordinator,
    private val outboxManager: OutboxManagerProtocol,
    private val dataStore: AppDataStore,
    private val dataCoordinator: DataCoordinator,
    private val initialSyncCoordinator: InitialSyncCoordinator,
    private val coroutineScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoroutineName("NetworkPathCoordinator")
    )
) {
    private companion object {
        const val TAG = "EmailChatNetPath"
    }

    @Volatile private var isForeground: Boolean = false

    private var collectJob: Job? = null

    fun setForeground(foreground: Boolean) {
        isForeground = foreground
    }

    fun start() {
        // A second call returns here, so only one collector runs on this scope.
        if (collectJob != null) return
        collectJob = coroutineScope.launch {
            var previous: NetworkStatus? = null
            networkMonitor.status.collect { current ->
                val event = pathEvent(previous, current)
                // This is false when previous is null, so the first snapshot never flushes the
                // outbox, even if it is online.
                val wasOffline = previous?.isConnected == false
                val isNowOnline = current.isConnected
                previous = current
                // handlePathEvent suspends, so the flush below waits until the suspend or resume
                // work has returned.
                event?.let { handlePathEvent(it) }
                // Flush queued outbound mail only on an offline -> online transition
                if (wasOffline && isNowOnline) {
                    outboxManager.flushQueue()
                }
            }
        }
    }

    /**
     * Example: {connected, WIFI} then {connected, CELLULAR} gives INTERFACE_CHANGED; a change only
     * in validated or metered gives null. The first snapshot always gives CONNECTED or
     * DISCONNECTED.
     */
    internal fun pathEvent(previous: NetworkStatus?, current: NetworkStatus): NetworkPathStatus? =
        when {
            previous == null || previous.isConnected != current.isConnected ->
                if (current.isConnected) NetworkPathStatus.CONNECTED else NetworkPathStatus.DISCONNECTED
            // A transport change while disconnected gives null.
            current.isConnected && previous.transports != current.transports ->
                NetworkPathStatus.INTERFACE_CHANGED
            else -> null
        }

    internal suspend fun handlePathEvent(event: NetworkPathStatus) {
        when (syncArbiter.handleNetworkPathChange(event, isForeground)) {
            ReachabilityAction.NONE -> Unit
            ReachabilityAction.SUSPEND_WATCH_SESSION -> {
                Log.i(TAG, "network_path_action action=suspend")
                receiveCoordinator.suspendForNetworkLoss()
            }
            ReachabilityAction.RESUME_WATCH_SESSION -> {
                Log.i(TAG, "network_path_action action=resume")
                resumeLiveReceiveIfPossible()
            }
            ReachabilityAction.RESTART_WATCH_SESSION -> {
                Log.i(TAG, "network_path_action action=restart")
                // Restart is suspend then resume, so with no selected account the session is left
                // suspended.
                receiveCoordinator.suspendForNetworkLoss()
                resumeLiveReceiveIfPossible()
            }
        }
    }

    private suspend fun resumeLiveReceiveIfPossible() {
        val account = dataStore.getSelectedAccount()
        if (account == null) {
            Log.d(TAG, "network_path_resume_skipped reason=no_selected_account")
            return
        }
        val baselineComplete = dataCoordinator.isBaselineSyncComplete(account.id)
        // Live receive waits for the account's baseline sync; the initial sync coordinator is
        // asked to run it instead.
        if (!baselineComplete) {
            Log.d(TAG, "network_path_resume_deferred reason=baseline_sync_incomplete")
            initialSyncCoordinator.ensureInitialSyncIfNeeded(reason = "network restored")
            return
        }
        receiveCoordinator.startOrResumeWatch(account)
    }
}
