/*
 * Runs an account's first sync, reporting each phase and its fractional progress through
 * onProgress.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface InitialSyncPerforming {
    suspend fun performInitialSync(
        accountId: UUID,
        onProgress: suspend (SyncPhase, Double) -> Unit = { _, _ -> },
    )
}
