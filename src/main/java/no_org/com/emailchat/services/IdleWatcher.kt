/*
 * Watches one mailbox over an IDLE session and turns its events into folder-scoped signals for the
 * callback. Each round checks that the session is still usable, then idles with the reenter
 * interval. It repeats until the coroutine stops, and cancellation is only seen between rounds.
 * New or expunged messages become ContentChanged signals, and flag updates become ReadStateChanged
 * signals.
 */
package no_org.com.emailchat.services

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

class IdleWatcher(
    private val session: MailboxWatchSession,
    private val reenterIntervalMillis: Long = DEFAULT_REENTER_INTERVAL_MILLIS
) : LiveReceiveStrategy {

    override suspend fun run(
        mailbox: String,
        onEvent: suspend (MailboxWatchSignal) -> Unit
    ) {
        while (currentCoroutineContext().isActive) {
            // A session that has become unusable ends the watch with an error.
            if (!session.isUsable()) {
                throw TransportError.NotConnected()
            }
            // Each round's events reach onEvent one at a time, in order, before the loop checks
            // the session again.
            session.idle(mailbox, reenterIntervalMillis).forEach { event ->
                when (event) {
                    is ImapWatchEvent.Exists,
                    is ImapWatchEvent.Expunge -> {
                        onEvent(
                            MailboxWatchSignal.ContentChanged(
                                scope = MailboxScope.Folder(mailbox)
                            )
                        )
                    }
                    ImapWatchEvent.FlagsUpdated -> {
                        onEvent(
                            MailboxWatchSignal.ReadStateChanged(
                                scope = MailboxScope.Folder(mailbox)
                            )
                        )
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * 25 × 60 × 1,000 = 1,500,000 ms.
         */
        const val DEFAULT_REENTER_INTERVAL_MILLIS: Long = 25 * 60 * 1_000L
    }
}
