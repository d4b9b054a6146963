/*
 * Runs the first full sync for one account and picks its path from the server family. A
 * standard-mail account must use IMAP, and it goes to the IMAP initial sync. An Exchange account
 * goes to the EWS adapter and then to body hydration. Any other family is rejected. Both paths
 * must resolve a transport credential first.
 */
package no_org.com.emailchat.services

import android.util.Log
import java.util.UUID
import no_org.com.emailchat.models.ReceiveTransportType
import no_org.com.emailchat.models.ServerFamily
import no_org.com.emailchat.services.exchange.ExchangeSyncOutcome

internal suspend fun SyncEngine.initialSyncBlock(accountId: UUID, onProgress: suspend (SyncPhase, Double) -> Unit) {
    Log.d("EmailChatSync", "Initial sync started accountId=$accountId")
    val account = dataCoordinator.getAccount(accountId) ?: throw SyncError.NoActiveAccount(accountId)
    when (account.serverFamily) {
        ServerFamily.STANDARD_MAIL -> {
            // A standard-mail account that is not on IMAP is rejected before any credential
            // lookup.
            if (account.receiveTransport != ReceiveTransportType.IMAP) {
                throw SyncError.UnsupportedTransport(account)
            }
            val secret = credentialResolver.resolveForAccount(account)?.transportCredential
                ?: throw SyncError.MissingCredential(accountId)

            runImapInitialSync(account, accountId, secret, onProgress)
        }
        ServerFamily.EXCHANGE -> {
            Log.d("EmailChatSync", "Initial sync routing to Exchange adapter account=${account.emailAddress}")
            val secret = credentialResolver.resolveForAccount(account)?.transportCredential
                ?: throw SyncError.MissingCredential(accountId)

            val outcome: ExchangeSyncOutcome = try {
                ewsSyncAdapter.performInitialSync(account, secret, onProgress)
            } catch (error: Throwable) {
                // Existing SyncErrors pass through unchanged, and any other throwable is wrapped
                // as SyncFailed, so callers only see SyncError from this step.
                throw if (error is SyncError) error else SyncError.SyncFailed(error)
            }

            // Body hydration failures are logged but do not fail the initial sync.
            try {
                ewsBodyHydrator.hydratePending(account, secret)
            } catch (error: Throwable) {
                Log.w("EmailChatSync", "Exchange body hydration failed account=${account.emailAddress}", error)
            }

            // Completion is reported here only for Exchange, and it is reported whether or not
            // hydration succeeded.
            onProgress(SyncPhase.COMPLETED, 1.0)
        }
        else -> throw SyncError.UnsupportedTransport(account)
    }
}
