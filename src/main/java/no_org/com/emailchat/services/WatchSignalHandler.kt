package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

internal suspend fun ReceiveCoordinator.handleWatchSignal(
    generation: Int,
    account: AccountEntity,
    credential: String,
    signal: MailboxWatchSignal
) {
    // Signals from an outdated watch generation are ignored.
    if (generation != watchGeneration) return
    // The signal is handled with the credential passed in here, not one looked up again.
    handleWatchEvent(signal, account, credential)
}
