/*
 * Starts the ReceiveCoordinator watch loop with its exchangeWatchStrategy, passing account,
 * credential and generation through unchanged.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

internal suspend fun ReceiveCoordinator.connectWatchLoop(
    account: AccountEntity,
    credential: String,
    generation: Int
) {
    runWatchLoop(
        exchangeWatchStrategy,
        account,
        credential,
        generation
    )
}
