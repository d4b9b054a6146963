package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun SyncArbiter.markDirtyRefresh(
    mailbox: String,
    accountId: UUID,
    credential: String,
    generation: Long
) {
    // Debounce before running the refresh for the dirty mailbox.
    delay(debounceIntervalMillis)
    // Cancelling this coroutine during the delay skips the refresh entirely.
    runDebouncedDirtyRefresh(
        mailbox = mailbox,
        accountId = accountId,
        credential = credential,
        generation = generation
    )
}
