package no_org.com.emailchat.services

import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Ordered lifecycle teardown for removing an account.
 *
 * Steps:
 * 1. Stop live receive.
 * 2. Cancel bootstrap sync and await it.
 * 3. Cancel incremental sync work for the account.
 * 4. Invalidate the per-account cached credential.
 *
 * A failing step is logged and does not stop the following ones; cancellation is rethrown.
 */
class AccountRemovalCoordinator(
    private val initialSyncCoordinator: InitialSyncCoordinator,
    private val syncArbiter: SyncArbiter,
    private val receiveCoordinator: ReceiveCoordinator,
    private val credentialResolver: CredentialResolver
) : AccountRemovalPreparing {

    override suspend fun prepareForAccountRemoval(accountId: UUID) {
        step("stop live receive", accountId) {
            receiveCoordinator.stopWatchFor(accountId)
        }
        step("drain bootstrap sync", accountId) {
            initialSyncCoordinator.cancelInitialSyncAndAwait(accountId)
        }
        step("drain incremental sync", accountId) {
            syncArbiter.cancelAccountWork(accountId)
        }
        step("invalidate cached credential", accountId) {
            credentialResolver.invalidateCachedCredential(accountId)
        }
    }

    /**
     * Catches every other failure so one failing step never blocks the later ones. The failure is
     * only logged, so the caller cannot tell that a step failed.
     */
    private suspend fun step(name: String, accountId: UUID, block: suspend () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            // Cancellation must propagate so the caller's coroutine stops. Swallowing it here
            // would let the remaining steps run after the job was cancelled.
            if (t is CancellationException) throw t
            Log.w(TAG, "Account removal step '$name' failed accountId=$accountId", t)
        }
    }

    private companion object {
        private const val TAG = "EmailChatAccounts"
    }
}
