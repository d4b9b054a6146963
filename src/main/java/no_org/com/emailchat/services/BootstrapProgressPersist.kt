/*
 * Forwards one account's per-folder bootstrap progress, UID validity values, sync start time and
 * history cutoff unchanged to saveBootstrapProgressCheckpoint.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

internal suspend fun SyncEngine.persistBootstrapProgress(
    accountId: UUID,
    progressByFolder: Map<String, Int>,
    uidValidityByPath: Map<String, Int>,
    initialSyncStartedAt: Instant,
    historyCutoff: Instant
) = saveBootstrapProgressCheckpoint(
    accountId,
    progressByFolder,
    uidValidityByPath,
    initialSyncStartedAt,
    historyCutoff
)
