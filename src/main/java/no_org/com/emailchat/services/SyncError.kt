/*
 * Defines the closed set of sync-cycle failures, each an Exception with a fixed or
 * account-specific message and optionally an underlying cause.
 */
package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.AccountEntity

// Errors that can occur during a sync cycle.
sealed class SyncError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NoActiveAccount(accountId: UUID) :
        SyncError("Account $accountId was not found.")

    class ConnectionFailed(cause: Throwable) :
        SyncError("Mailbox connection failed.", cause)

    class MissingCredential(accountId: UUID) :
        SyncError("Missing receive credential for account $accountId.")

    /**
     * The message is the cause's localized message, or fixed text when that is null.
     */
    class SyncFailed(cause: Throwable) :
        SyncError(cause.localizedMessage ?: "Initial sync failed.", cause)

    /**
     * Thrown both for non-IMAP standard-mail accounts and for unrecognised server families.
     */
    class UnsupportedTransport(account: AccountEntity) :
        SyncError("Initial sync only supports standard-mail IMAP accounts. Account=${account.emailAddress}")

}
