/*
 * Runs one background refresh pass as a WorkManager coroutine job. The pass flushes queued
 * outbound mail, refreshes the selected account through the sync arbiter, then hydrates and
 * processes notifications. doWork maps each pass to a WorkManager result. On non-retry paths it
 * enqueues the next pass through SyncWorkScheduler, so passes chain. A retry result skips that
 * follow-up, so WorkManager's backoff reruns this request instead.
 */
package no_org.com.emailchat.services

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import java.time.Instant

import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.EmailChatApplication

class SyncRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    private data class BackgroundRefreshOutcome(
        val result: ListenableWorker.Result,
        val shouldScheduleFollowUp: Boolean,
    ) {
        companion object {
            fun success(): BackgroundRefreshOutcome {
                return BackgroundRefreshOutcome(
                    result = ListenableWorker.Result.success(),
                    shouldScheduleFollowUp = true,
                )
            }
        }
    }

    override suspend fun doWork(): Result {
        // Without the application's graph nothing can run, so the job fails for good and no
        // follow-up is queued.
        val appGraph = (applicationContext as? EmailChatApplication)?.appGraph
            ?: return Result.failure()
        val outcome =
            try {
                runBackgroundRefresh(appGraph)
            } catch (error: Throwable) {
                Log.w(TAG, "Background refresh failed", error)
                BackgroundRefreshOutcome(
                    result = Result.retry(),
                    shouldScheduleFollowUp = false,
                )
            }
        // This is enqueued while the current run is still active, so the scheduler's append policy
        // queues it after this request.
        if (outcome.shouldScheduleFollowUp) {
            appGraph.syncWorkScheduler.scheduleFollowUpBackgroundRefresh()
        }
        return outcome.result
    }

    /**
     * Every nothing-to-do case returns success so the chain of passes keeps going: no selected
     * account, baseline sync incomplete, expired token, or a null or blank transport credential.
     */
    private suspend fun runBackgroundRefresh(appGraph: AppGraph): BackgroundRefreshOutcome {
        // The flush runs before any account checks, so queued mail is sent even when the refresh
        // is skipped; a flush error propagates to doWork as a retry.
        appGraph.outboxManager.flushQueue()
        val account = appGraph.dataStore.getSelectedAccount() ?: return BackgroundRefreshOutcome.success()
        if (!appGraph.dataCoordinator.isBaselineSyncComplete(account.id)) return BackgroundRefreshOutcome.success()
        val credential =
            try {
                appGraph.credentialResolver.resolveForAccount(account)
            } catch (_: AuthError.TokenExpired) {
                Log.w(TAG, "Background refresh skipped because OAuth reconnect is required")
                return BackgroundRefreshOutcome.success()
            }
                ?: return BackgroundRefreshOutcome.success()
        val serverToken = credential.transportCredential?.takeIf { it.isNotBlank() } ?: return BackgroundRefreshOutcome.success()
        // The timestamp is taken before the refresh request and is shared by hydration and the
        // notification window start.
        val checkedAt = Instant.now()
        when (
            val result =
                appGraph.syncArbiter.requestRefresh(
                    RefreshReason.BackgroundRefresh,
                    account.id,
                    serverToken,
                    null,
                    null,
                )
        ) {
            SyncRefreshResult.Completed,
            is SyncRefreshResult.Skipped,
            -> Unit
            is SyncRefreshResult.Failed -> {
                val cause = result.cause
                // Authentication failures and missing credentials fall through like success. Any
                // other failure cause returns a retry without a follow-up.
                if (cause !is TransportError.AuthenticationFailed && cause !is SyncError.MissingCredential) {
                    return BackgroundRefreshOutcome(result = Result.retry(), shouldScheduleFollowUp = false)
                }
            }
        }

        // Each notification step is wrapped separately, so a failure is only logged and changes
        // neither the other step nor the result.
        runCatching {
            appGraph.syncEngine.hydrateNotificationCandidates(
                accountId = account.id,
                serverToken = serverToken,
                checkedAt = checkedAt,
                limit = NOTIFICATION_HYDRATION_LIMIT,
            )
        }.onFailure { error ->
            Log.w(TAG, "Notification hydration failed", error)
        }
        runCatching {
            appGraph.notificationPipeline.processNotificationWindow(
                accountId = account.id,
                since = checkedAt,
            )
        }.onFailure { error ->
            Log.w(TAG, "Notification pipeline failed", error)
        }
        return BackgroundRefreshOutcome.success()
    }

    companion object {
        private const val NOTIFICATION_HYDRATION_LIMIT = 10
        private const val TAG = "SyncRefreshWorker"
    }
}
