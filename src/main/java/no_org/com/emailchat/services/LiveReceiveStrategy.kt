package no_org.com.emailchat.services

// Live receive — a transport strategy that watches a mailbox for changes.

interface LiveReceiveStrategy {
    /**
     * Watch [mailbox] for changes, invoking [onEvent] for each signal.
     */
    @Throws(TransportError.NotConnected::class)
    suspend fun run(
        mailbox: String,
        onEvent: suspend (MailboxWatchSignal) -> Unit,
    )
}
