package no_org.com.emailchat.services

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType

/**
 * Functions returning Flow are not suspend, so they can be called outside a coroutine; their work
 * starts when the Flow is collected. The suspend functions perform one read or write per call.
 * getById, getByGroupId and getDraft return null when there is nothing to return, and updateDraft
 * accepts null as well as text. getByType and observeByType filter on the archived state, while
 * getAllByType returns both archived and unarchived conversations. The update* functions take the
 * new value explicitly, while togglePinned and toggleMuted derive it from the stored one.
 */
interface ConversationDao {

    // Upsert a single conversation
    suspend fun upsert(conversation: ConversationEntity)

    // Upsert multiple conversations
    suspend fun upsertAll(conversations: List<ConversationEntity>)

    // Update an existing conversation
    suspend fun update(conversation: ConversationEntity)

    // Get a single conversation by ID
    suspend fun getById(id: UUID): ConversationEntity?

    // Get multiple conversations by IDs
    suspend fun getByIds(ids: List<UUID>): List<ConversationEntity>

    // Get conversations for an account by type and archived state
    suspend fun getByType(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType,
        isArchived: Boolean
    ): List<ConversationEntity>

    // Reactive version of getByType — emits a new list whenever data changes
    fun observeByType(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType,
        isArchived: Boolean
    ): Flow<List<ConversationEntity>>

    // Reactive single conversation — emits whenever that conversation changes
    fun observeById(id: UUID): Flow<ConversationEntity?>

    // Get all conversations for an account by type
    suspend fun getAllByType(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType
    ): List<ConversationEntity>


    // Get a group conversation for an account by its group ID
    suspend fun getByGroupId(accountId: UUID, groupId: String): ConversationEntity?

    // Clear the unread count for a specific conversation
    suspend fun clearUnreadCount(conversationId: UUID)

    // Set pinned status
    suspend fun updatePinned(conversationId: UUID, isPinned: Boolean)

    // Set muted status
    suspend fun updateMuted(conversationId: UUID, isMuted: Boolean)

    // Set archived status
    suspend fun updateArchived(conversationId: UUID, isArchived: Boolean)

    // Update draft text
    suspend fun updateDraft(conversationId: UUID, text: String?)

    // Get draft text for a conversation
    suspend fun getDraft(conversationId: UUID): String?

    // Get all muted conversations for an account
    suspend fun getMutedConversations(accountId: UUID): List<ConversationEntity>

    // Delete a conversation
    suspend fun deleteById(conversationId: UUID)

    // Delete all conversations for an account
    suspend fun deleteAllForAccount(accountId: UUID)

    // Toggle pinned status
    suspend fun togglePinned(conversationId: UUID)

    // Toggle muted status
    suspend fun toggleMuted(conversationId: UUID)

    // Reactive total unread count for the given type/archived state
    fun observeUnreadTotal(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType,
        isArchived: Boolean
    ): Flow<Int>

    // Get the channel description of every channel conversation belonging to an account
    suspend fun getChannelDescriptionsForAccount(accountId: UUID): List<ConversationChannelDescription>

    // Reactive version of getChannelDescriptionsForAccount
    fun observeChannelDescriptionsForAccount(accountId: UUID): Flow<List<ConversationChannelDescription>>
}
