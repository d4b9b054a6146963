/*
 * Describes which messages an IMAP search returns: all of them, or those since an instant.
 */
package no_org.com.emailchat.services

import java.time.Instant

sealed interface ImapSearchQuery {
    data object All : ImapSearchQuery
    data class Since(val date: Instant) : ImapSearchQuery
}
