/*
 * Same as connectWatchLoop, except that the caller chooses the LiveReceiveStrategy instead of
 * exchangeWatchStrategy.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

internal suspend fun ReceiveCoordinator.connectWatchLoopWithStrategy(
    strategy: LiveReceiveStrategy,
    account: AccountEntity,
    credential: String,
    generation: Int
) {
    runWatchLoop(strategy, account, credential, generation)
}
