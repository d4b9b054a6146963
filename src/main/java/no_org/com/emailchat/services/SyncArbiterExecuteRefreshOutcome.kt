/*
 * Runs the sync pipeline for one account's mailboxes, then publishes the result through a deferred
 * that other coroutines can await.
 */
package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.CompletableDeferred

internal suspend fun SyncArbiter.executeRefreshOutcome(
    reason: RefreshReason,
    accountId: UUID,
    credential: String,
    mailboxes: Set<String>,
    onProgress: suspend (SyncPhase, Double) -> Unit,
    pipeline: CompletableDeferred<SyncRefreshResult>
) {
    val result = runSyncPipeline(
        initialReason = reason,
        accountId = accountId,
        credential = credential,
        mailboxes = mailboxes,
        onProgress = onProgress
    )
    // If the deferred was already completed, complete returns false and this result is dropped.
    pipeline.complete(result)
}
