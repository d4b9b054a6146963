/*
 * A leased IMAP session for an account, stamped with a random id, a generation and the time it was
 * acquired.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class ImapConnectionLease(
    val id: UUID = UUID.randomUUID(),
    val accountId: UUID,
    val generation: UUID,
    val session: ImapSession,
    val acquiredAtMillis: Long = System.currentTimeMillis()
)
