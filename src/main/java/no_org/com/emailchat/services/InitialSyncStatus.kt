/*
 * Snapshot of one account's initial sync, where any non-null errorMessage marks it as failed.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class InitialSyncStatus(
    val accountId: UUID,
    val phase: SyncPhase,
    val progress: Double,
    val errorMessage: String? = null,
) {
    val isFailed: Boolean
        get() = errorMessage != null
}
