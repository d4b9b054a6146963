/*
 * Holds per-folder states keyed by string plus optional initial-sync and last-sync timestamps; all
 * fields default, so EWSSyncCheckpoint() is an empty checkpoint.
 */
package no_org.com.emailchat.models

import java.time.Instant

data class EWSSyncCheckpoint(
    val folderSyncStates: Map<String, EWSSyncFolderState> = emptyMap(),
    val initialSyncStartedAt: Instant? = null,
    val initialSyncCutoffDate: Instant? = null,
    val initialSyncCompletedAt: Instant? = null,
    val initialSyncImportedFolderIds: List<String>? = null,
    val lastSyncDate: Instant? = null
)
