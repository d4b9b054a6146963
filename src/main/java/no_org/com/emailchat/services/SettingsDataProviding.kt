/*
 * Defines the data operations that settings need. Accounts are exposed as flows that emit again
 * when they change. Muted conversations and storage use are one-shot suspend queries. Clearing
 * messages or media and removing an account are suspend actions.
 */
package no_org.com.emailchat.services

import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ConversationEntity
import java.util.UUID

interface SettingsDataProviding {
    fun observeAllAccounts(): Flow<List<AccountEntity>>
    fun observeAccountById(accountId: UUID): Flow<AccountEntity?>
    suspend fun getMutedConversations(accountId: UUID): List<ConversationEntity>
    suspend fun setConversationMuted(conversationId: UUID, muted: Boolean)
    suspend fun getStorageUsage(accountId: UUID): SettingsStorageUsage
    suspend fun clearMessages(accountId: UUID)
    suspend fun removeAccount(accountId: UUID)
    suspend fun clearMediaCache()
}
