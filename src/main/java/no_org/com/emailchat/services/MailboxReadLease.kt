/*
 * Pairs a mailbox read session with an ID, randomly generated by default.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class MailboxReadLease(
    val id: UUID = UUID.randomUUID(),
    val session: MailboxReadSession,
)
