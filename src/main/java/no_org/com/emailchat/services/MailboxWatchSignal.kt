/*
 * Defines a closed set of watch outcomes: content or read-state changes within a scope, or a
 * recommended catch-up.
 */
package no_org.com.emailchat.services

sealed interface MailboxWatchSignal {
    data class ContentChanged(val scope: MailboxScope) : MailboxWatchSignal
    data class ReadStateChanged(val scope: MailboxScope) : MailboxWatchSignal
    data object CatchUpRecommended : MailboxWatchSignal
}
