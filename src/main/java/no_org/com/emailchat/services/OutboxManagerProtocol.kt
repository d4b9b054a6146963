/*
 * Entry points for flushing the outbox, retrying one message and resuming an auth-blocked account.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface OutboxManagerProtocol {
    suspend fun flushQueue()

    suspend fun notifyNewItem()

    suspend fun retryMessage(messageId: UUID)

    suspend fun resumeAuthBlockedQueue(accountId: UUID)
}
