/*
 * Declares a suspend message search for one account, optionally narrowed by conversation and
 * conversation type, with a limit defaulting to 100.
 */
package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.SearchResult

interface SearchDataProviding {
    suspend fun searchMessages(
        query: String,
        conversationId: UUID?,
        conversationType: ConversationType? = null,
        accountId: UUID,
        limit: Int = 100
    ): List<SearchResult>
}
