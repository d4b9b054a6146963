package no_org.com.emailchat.services

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType

/**
 * Observing a live list of conversations and their unread total.
 */
interface ConversationListObserving {

    /**
     * Returns a Flow of conversations for the given filters.
     *
     * @param accountId Account ID to load conversations for.
     * @param type      Conversation type.
     * @param query     Optional search query.
     * @param isArchived Archived filter.
     */
    fun observeConversationList(
        accountId: UUID,
        type: ConversationType,
        query: String? = null,
        isArchived: Boolean = false
    ): Flow<List<ConversationEntity>>

    /**
     * Unlike observeConversationList, this takes no search query, so the total cannot be narrowed
     * by one. isArchived defaults to false, matching the list's default.
     */
    fun observeUnreadTotal(
        accountId: UUID,
        type: ConversationType,
        isArchived: Boolean = false
    ): Flow<Int>
}
