package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AccountSyncState
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType

class DataCoordinator(private val database: EmailChatDatabase) :
    BaselineSyncStateProviding, ConversationListObserving, ConversationActions,
    LocalConversationDeleting, ConversationScreenDataProviding, OutboxDataSource,
    ContactsDataProviding, GroupChannelCreating,
    ChannelInviteSubscribing, InfoScreenDataProviding, SearchDataProviding,
    SettingsDataProviding {

    override suspend fun createOrFindDm(accountId: UUID, email: String): CreateDmResult {
        // An invalid address throws before any database work starts.
        val normalizedEmail = normalizeEmail(email) ?: throw NewConversationError.InvalidEmail()
        // The lookup, the conversation insert and the participant insert share one transaction. A
        // failure while adding the participant rolls back the new conversation row.
        return database.withTransaction {
            val account = database.accountDao().getAccountById(accountId)
                ?: throw NewConversationError.AccountNotFound()
            if (normalizedEmail.equals(account.emailAddress, ignoreCase = true)) {
                throw NewConversationError.CannotMessageSelf()
            }

            // The thread id comes from both addresses. Repeat calls for the same peer find the
            // existing row and reopen it.
            val groupId = dmGroupId(account.emailAddress, normalizedEmail)
            database.conversationDao().getByGroupId(accountId, groupId)?.let {
                return@withTransaction CreateDmResult.OpenConversation(it.id)
            }

            val contact = resolveContact(normalizedEmail, account, Instant.now())
            val conversation = ConversationEntity(
                groupId = groupId,
                type = ConversationType.DM,
                displayName = normalizedEmail,
                accountId = accountId,
            )
            database.conversationDao().upsert(conversation)
            resolveParticipant(conversation.id, contact.id, Instant.now())
            CreateDmResult.OpenConversation(conversation.id)
        }
    }

    override suspend fun createGroup(
        accountId: UUID,
        subject: String,
        memberEmails: List<String>
    ): CreateGroupResult {
        return database.withTransaction {
            val account = database.accountDao().getAccountById(accountId)
                ?: throw NewConversationError.AccountNotFound()
            val selfEmail = account.emailAddress.lowercase(Locale.US).trim()
            // Addresses are lowercased and trimmed before comparing to self, so the caller never
            // appears twice as a member. Blank entries are dropped.
            val others = memberEmails.map { it.lowercase(Locale.US).trim() }.filter { it != selfEmail && it.isNotBlank() }
            val trimmedSubject = subject.trim()
            // The id depends on the members and the trimmed subject. The same members with the
            // same subject reopen the existing group.
            val groupId = groupThreadId(others + selfEmail, trimmedSubject)

            database.conversationDao().getByGroupId(accountId, groupId)?.let {
                return@withTransaction CreateGroupResult.OpenConversation(it.id)
            }

            val conversationId = UUID.randomUUID()
            val now = Instant.now()
            database.conversationDao().upsert(
                ConversationEntity(
                    id = conversationId,
                    groupId = groupId,
                    type = ConversationType.GROUP,
                    displayName = trimmedSubject,
                    displayLabel = trimmedSubject,
                    lastMessageDate = now,
                    lastMessagePreview = "Group created",
                    accountId = accountId,
                )
            )

            val contacts = resolveContacts(others + selfEmail, account, now)
            (others + selfEmail).forEach { rawEmail ->
                val email = normalizeEmail(rawEmail) ?: rawEmail
                // Contacts are keyed by normalized email. An address without an entry gets no
                // participant row.
                contacts[email]?.let { resolveParticipant(conversationId, it, now) }
            }

            val systemMessage = MessageEntity(
                id = UUID.randomUUID(),
                messageId = "local-group-created-$conversationId",
                messageType = MessageType.SYSTEM,
                bodyContent = "Group created",
                conversationId = conversationId,
                fromAddress = selfEmail,
                date = now,
                createdAt = now,
                status = MessageStatus.DELIVERED,
                isSent = true,
                accountId = accountId,
            )
            database.messageDao().upsert(systemMessage)

            CreateGroupResult.OpenConversation(conversationId)
        }
    }

    override suspend fun isBaselineSyncComplete(accountId: UUID): Boolean {
        val account = getAccount(accountId) ?: return false
        val (startedAt, completedAt) = when (val sync = account.syncState) {
            is AccountSyncState.Imap ->
                sync.checkpoint.initialSyncStartedAt to sync.checkpoint.initialSyncCompletedAt
            is AccountSyncState.Ews ->
                sync.checkpoint.initialSyncStartedAt to sync.checkpoint.initialSyncCompletedAt
            // An account with no sync state yields no checkpoint. The fallback below then also
            // returns false, because it requires a sync state.
            null -> null to null
        }
        if (completedAt != null) return true
        // A recorded completion wins even when a start is also recorded. A start without a
        // completion means the baseline sync is still running or was interrupted, so it reports
        // false.
        if (startedAt != null) return false
        // No initial sync recorded in the checkpoint: fall back to the last sync date.
        return account.lastSyncDate != null && account.syncState != null
    }
}
