/*
 * Makes the same connect call as resumeWatchConnect, 0 included, but for a starting account.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

internal suspend fun ReceiveCoordinator.startWatchConnect(
    account: AccountEntity,
    generation: Int
) {
    connect(account, 0, generation)
}
