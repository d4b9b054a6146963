/*
 * Resumes watching by calling connect for current with 0 and the given generation.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

internal suspend fun ReceiveCoordinator.resumeWatchConnect(
    current: AccountEntity,
    generation: Int
) {
    connect(current, 0, generation)
}
