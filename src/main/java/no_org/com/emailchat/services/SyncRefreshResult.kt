/*
 * Outcome of a refresh request: completed, skipped with a reason, or failed with its cause.
 * didSync is true only for Completed.
 */
package no_org.com.emailchat.services

sealed interface SyncRefreshResult {
    val didSync: Boolean
        get() = this is Completed

    data object Completed : SyncRefreshResult
    data class Skipped(val reason: SyncRefreshSkipReason) : SyncRefreshResult
    data class Failed(val cause: Throwable) : SyncRefreshResult
}
