package no_org.com.emailchat.services

import java.util.UUID

/**
 * Both methods here suspend, so they must be called from a coroutine or another suspend function.
 */
interface ConversationOptOutDao {
    suspend fun deleteAllForAccount(accountId: UUID)
}
