package no_org.com.emailchat.services

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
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
@Dao
interface ConversationDao {

    // Upsert a single conversation
    @Upsert
    suspend fun upsert(conversation: ConversationEntity)

    // Upsert multiple conversations
    @Upsert
    suspend fun upsertAll(conversations: List<ConversationEntity>)

    // Update an existing conversation
    @Update
    suspend fun update(conversation: ConversationEntity)

    // Get a single conversation by ID
    @Query("SELECT * FROM conversations WHERE id = :id LIMIT 1")
    suspend fun getById(id: UUID): ConversationEntity?

    // Get multiple conversations by IDs
    @Query("SELECT * FROM conversations WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<UUID>): List<ConversationEntity>

    // Get conversations for an account by type and archived state
    @Query("SELECT * FROM conversations WHERE accountId = :accountId AND type = :type AND isArchived = :isArchived ORDER BY isPinned DESC, lastMessageDate DESC")
    suspend fun getByType(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType,
        isArchived: Boolean
    ): List<ConversationEntity>

    // Reactive version of getByType — emits a new list whenever data changes
    @Query("SELECT * FROM conversations WHERE accountId = :accountId AND type = :type AND isArchived = :isArchived ORDER BY isPinned DESC, lastMessageDate DESC")
    fun observeByType(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType,
        isArchived: Boolean
    ): Flow<List<ConversationEntity>>

    // Reactive single conversation — emits whenever that conversation changes
    @Query("SELECT * FROM conversations WHERE id = :id LIMIT 1")
    fun observeById(id: UUID): Flow<ConversationEntity?>

    // Get all conversations for an account by type
    @Query("SELECT * FROM conversations WHERE accountId = :accountId AND type = :type ORDER BY lastMessageDate DESC")
    suspend fun getAllByType(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType
    ): List<ConversationEntity>


    // Get a group conversation for an account by its group ID
    @Query("SELECT * FROM conversations WHERE accountId = :accountId AND groupId = :groupId LIMIT 1")
    suspend fun getByGroupId(accountId: UUID, groupId: String): ConversationEntity?

    // Clear the unread count for a specific conversation
    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :conversationId")
    suspend fun clearUnreadCount(conversationId: UUID)

    // Set pinned status
    @Query("UPDATE conversations SET isPinned = :isPinned WHERE id = :conversationId")
    suspend fun updatePinned(conversationId: UUID, isPinned: Boolean)

    // Set muted status
    @Query("UPDATE conversations SET isMuted = :isMuted WHERE id = :conversationId")
    suspend fun updateMuted(conversationId: UUID, isMuted: Boolean)

    // Set archived status
    @Query("UPDATE conversations SET isArchived = :isArchived WHERE id = :conversationId")
    suspend fun updateArchived(conversationId: UUID, isArchived: Boolean)

    // Update draft text
    @Query("UPDATE conversations SET draftText = :text WHERE id = :conversationId")
    suspend fun updateDraft(conversationId: UUID, text: String?)

    // Get draft text for a conversation
    @Query("SELECT draftText FROM conversations WHERE id = :conversationId")
    suspend fun getDraft(conversationId: UUID): String?

    // Get all muted conversations for an account
    @Query("SELECT * FROM conversations WHERE accountId = :accountId AND isMuted = 1 ORDER BY title COLLATE NOCASE")
    suspend fun getMutedConversations(accountId: UUID): List<ConversationEntity>

    // Delete a conversation
    @Query("DELETE FROM conversations WHERE id = :conversationId")
    suspend fun deleteById(conversationId: UUID)

    // Delete all conversations for an account
    @Query("DELETE FROM conversations WHERE accountId = :accountId")
    suspend fun deleteAllForAccount(accountId: UUID)

    // Toggle pinned status
    @Query("UPDATE conversations SET isPinned = NOT isPinned WHERE id = :conversationId")
    suspend fun togglePinned(conversationId: UUID)

    // Toggle muted status
    @Query("UPDATE conversations SET isMuted = NOT isMuted WHERE id = :conversationId")
    suspend fun toggleMuted(conversationId: UUID)

    // Reactive total unread count for the given type/archived state
    @Query("SELECT COALESCE(SUM(unreadCount), 0) FROM conversations WHERE accountId = :accountId AND type = :type AND isArchived = :isArchived")
    fun observeUnreadTotal(
        accountId: UUID,
        type: no_org.com.emailchat.models.ConversationType,
        isArchived: Boolean
    ): Flow<Int>

    // Get the channel description of every channel conversation belonging to an account
    @Query(
        "SELECT conversations.id AS conversationId, channels.channelDescription AS channelDescription " +
            "FROM conversations JOIN channels ON channels.id = conversations.channelId " +
            "WHERE conversations.accountId = :accountId AND conversations.type = 'CHANNEL'"
    )
    suspend fun getChannelDescriptionsForAccount(accountId: UUID): List<ConversationChannelDescription>

    // Reactive version of getChannelDescriptionsForAccount
    @Query(
        "SELECT conversations.id AS conversationId, channels.channelDescription AS channelDescription " +
            "FROM conversations JOIN channels ON channels.id = conversations.channelId " +
            "WHERE conversations.accountId = :accountId AND conversations.type = 'CHANNEL'"
    )
    fun observeChannelDescriptionsForAccount(accountId: UUID): Flow<List<ConversationChannelDescription>>
}
