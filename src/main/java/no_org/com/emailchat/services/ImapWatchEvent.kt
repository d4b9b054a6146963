package no_org.com.emailchat.services

/**
 * IMAP-specific signals reported while watching a mailbox.
 */
sealed interface ImapWatchEvent {
    data class Exists(val count: Int) : ImapWatchEvent

    /**
     * IMAP sequence numbers shift after each expunge, so they are not stable identifiers.
     */
    data class Expunge(val sequenceNumber: Int) : ImapWatchEvent

    data object FlagsUpdated : ImapWatchEvent
}
