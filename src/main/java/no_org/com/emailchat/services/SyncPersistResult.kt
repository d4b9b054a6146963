/*
 * Counts of persisted and skipped items, plus a group-identity change flag.
 */
package no_org.com.emailchat.services

data class SyncPersistResult(
    val persistedCount: Int,
    val skippedCount: Int,
    val didChangeGroupIdentity: Boolean = false
)
