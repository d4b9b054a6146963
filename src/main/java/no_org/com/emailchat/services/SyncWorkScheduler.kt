/*
 * Enqueues SyncRefreshWorker as one named unique job that needs a connected network. Each run
 * starts after a 30-second delay, and retries back off exponentially from 30 seconds.
 * scheduleBackgroundRefresh replaces any pending or running pass. The follow-up variant appends
 * after unfinished work, or replaces the work once it has finished.
 */
package no_org.com.emailchat.services

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

class SyncWorkScheduler(
    context: Context,
) {
    private val workManager = WorkManager.getInstance(context)

    fun scheduleBackgroundRefresh() {
        enqueueBackgroundRefresh(ExistingWorkPolicy.REPLACE)
    }

    fun scheduleFollowUpBackgroundRefresh() {
        enqueueBackgroundRefresh(ExistingWorkPolicy.APPEND_OR_REPLACE)
    }

    private fun enqueueBackgroundRefresh(existingWorkPolicy: ExistingWorkPolicy) {
        val request =
            OneTimeWorkRequest.Builder(SyncRefreshWorker::class.java)
                .setInitialDelay(30, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                ).build()
        workManager.enqueueUniqueWork(
            UNIQUE_BACKGROUND_REFRESH,
            existingWorkPolicy,
            request,
        )
    }

    companion object {
        /**
         * Every enqueue here shares this name, so at most one chain of refresh work exists.
         */
        private const val UNIQUE_BACKGROUND_REFRESH = "emailchat.background.refresh"
    }
}
