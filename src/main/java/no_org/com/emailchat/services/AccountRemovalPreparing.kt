package no_org.com.emailchat.services

import java.util.UUID

/**
 * Lifecycle cleanup that must finish before an account's data is deleted.
 */
interface AccountRemovalPreparing {
    /**
     * Stops live receive, cancels bootstrap and incremental sync,
     * and invalidates the per-account cached credential.
     */
    suspend fun prepareForAccountRemoval(accountId: UUID)
}
