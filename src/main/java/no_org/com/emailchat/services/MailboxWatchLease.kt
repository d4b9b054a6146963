/*
 * Pairs a mailbox watch session with an identifier that defaults to a fresh random UUID.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class MailboxWatchLease(
    val id: UUID = UUID.randomUUID(),
    val session: MailboxWatchSession,
)
