package no_org.com.emailchat.services

import java.util.UUID

/**
 * Callers may omit onProgress, whose default discards every phase and progress value.
 */
interface IncrementalSyncPerforming {
    /**
     * @param accountId Account to sync.
     * @param credential Credential to authenticate with.
     * @param mailboxes Specific mailboxes to check; null by default.
     */
    suspend fun performIncrementalSync(
        accountId: UUID,
        credential: String,
        mailboxes: Set<String>? = null,
        onProgress: suspend (SyncPhase, Double) -> Unit = { _, _ -> },
    )
    suspend fun cancelIncrementalSync(accountId: UUID)
}
