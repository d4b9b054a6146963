/*
 * Declares how a watch lease is acquired for an account and credential, and how a held lease is
 * invalidated.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

interface MailboxWatchTransport {
    suspend fun acquireWatchSession(
        account: AccountEntity,
        credential: String
    ): MailboxWatchLease

    suspend fun invalidate(lease: MailboxWatchLease)
}
