package no_org.com.emailchat.services

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * EWS has no IDLE here, so the live watch for Exchange is a timer: each tick recommends a catch-up,
 * and the receiver decides which folders to poll.
 */
class ExchangePollingWatcher(
    private val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS,
) : LiveReceiveStrategy {
    override suspend fun run(
        mailbox: String,
        onEvent: suspend (MailboxWatchSignal) -> Unit,
    ) {
        // Like NoopPoller, the first tick comes one full interval after start.
        while (coroutineContext.isActive) {
            delay(pollIntervalMillis)
            if (!coroutineContext.isActive) return
            onEvent(MailboxWatchSignal.CatchUpRecommended)
        }
    }

    private companion object {
        const val DEFAULT_POLL_INTERVAL_MILLIS = 60_000L
    }
}
