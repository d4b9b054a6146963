/*
 * Polls one mailbox on a fixed interval by calling the watch session's noop, and passes each
 * returned watch event to the callback as a signal scoped to that folder, looping until the
 * coroutine is cancelled.
 */
package no_org.com.emailchat.services

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

class NoopPoller(
    private val session: MailboxWatchSession,
    private val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS,
) : LiveReceiveStrategy {
    override suspend fun run(
        mailbox: String,
        onEvent: suspend (MailboxWatchSignal) -> Unit,
    ) {
        while (coroutineContext.isActive) {
            delay(pollIntervalMillis)
            if (!coroutineContext.isActive) return

            val watchEvents = session.noop(mailbox)
            // An empty noop reply still emits a catch-up recommendation before the next wait.
            if (watchEvents.isEmpty()) {
                onEvent(MailboxWatchSignal.CatchUpRecommended)
                continue
            }

            // Each event yields its own signal, so a reply with three events calls onEvent three
            // times.
            for (watchEvent in watchEvents) {
                when (watchEvent) {
                    is ImapWatchEvent.Exists,
                    is ImapWatchEvent.Expunge,
                    -> onEvent(MailboxWatchSignal.ContentChanged(MailboxScope.Folder(mailbox)))

                    ImapWatchEvent.FlagsUpdated -> onEvent(
                        MailboxWatchSignal.ReadStateChanged(MailboxScope.Folder(mailbox)),
                    )
                }
            }
        }
    }

    private companion object {
        const val DEFAULT_POLL_INTERVAL_MILLIS = 90_000L
    }
}
