/*
 * Immutable snapshot of sync progress: two per-mailbox integer maps keyed by string, plus optional
 * timestamps for initial sync, last sync and expunge reconciliation.
 */
package no_org.com.emailchat.models

import java.time.Instant

/**
 * All defaults are empty maps or null, so SyncCheckpoint() starts blank and copy() updates single
 * fields.
 */
data class SyncCheckpoint(
    val highestUidPerMailbox: Map<String, Int> = emptyMap(),
    val uidValidityPerMailbox: Map<String, Int> = emptyMap(),
    val initialSyncStartedAt: Instant? = null,
    val initialSyncCutoffDate: Instant? = null,
    val initialSyncCompletedAt: Instant? = null,
    val lastSyncDate: Instant? = null,
    val lastExpungeReconcileDate: Instant? = null,
    val lastFullExpungeReconcileDate: Instant? = null,
)
