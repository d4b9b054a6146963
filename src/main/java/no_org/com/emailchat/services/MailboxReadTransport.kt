/*
 * Hands out leases over a mail session for read-flag updates, and callers release each lease they
 * acquire.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

interface MailboxReadTransport {
    suspend fun acquire(
        account: AccountEntity,
        credential: String,
    ): MailboxReadLease

    suspend fun release(lease: MailboxReadLease)

    suspend fun invalidate(lease: MailboxReadLease)
}
