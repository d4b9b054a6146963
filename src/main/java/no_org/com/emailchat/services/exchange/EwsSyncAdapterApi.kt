/*
 * Defines the Exchange sync contract: an initial sync that reports phase and progress through an
 * optional callback, plus an incremental sync; both return ExchangeSyncOutcome.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.services.SyncPhase

interface EwsSyncAdapterApi {
    suspend fun performInitialSync(
        account: AccountEntity,
        credential: String,
        onProgress: suspend (phase: SyncPhase, progress: Double) -> Unit = { _, _ -> },
    ): ExchangeSyncOutcome

    suspend fun performIncrementalSync(
        account: AccountEntity,
        credential: String,
    ): ExchangeSyncOutcome
}
