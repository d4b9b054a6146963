package no_org.com.emailchat.services

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType

class ConversationListRepository(
    private val conversations: ConversationDao,
    private val participants: ParticipantDao,
) {
    /**
     * Type and archive state are filtered by the DAO query; the text query is then applied in
     * memory, against titles, subjects, participants and channel descriptions.
     */
    fun observeConversations(
        accountId: UUID,
        type: ConversationType,
        query: String? = null,
        isArchived: Boolean = false,
    ): Flow<List<ConversationEntity>> =
        combine(
            conversations.observeByType(accountId, type, isArchived),
            participants.observeOtherParticipantContactsForAccount(accountId),
            conversations.observeChannelDescriptionsForAccount(accountId),
        ) { list, contacts, descriptions ->
            filterConversationsByQuery(
                list,
                query,
                participantsByConversationId(contacts),
                descriptionsByConversationId(descriptions),
            )
        }

    fun observeUnreadTotal(
        accountId: UUID,
        type: ConversationType,
        isArchived: Boolean = false,
    ): Flow<Int> = conversations.observeUnreadTotal(accountId, type, isArchived)
}
