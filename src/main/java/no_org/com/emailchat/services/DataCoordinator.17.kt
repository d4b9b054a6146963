package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.AccountContactEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.InviteLinkEntity
import no_org.com.emailchat.models.SearchResult

class DataCoordinator(
    private val database: EmailChatDatabase
) :
    BaselineSyncStateProviding,
    ConversationListObserving,
    ConversationActions,
    LocalConversationDeleting,
    ConversationScreenDataProviding,
    OutboxDataSource,
    ContactsDataProviding,
    GroupChannelCreating,
    ChannelInviteSubscribing,
    InfoScreenDataProviding,
    SearchDataProviding,
    SettingsDataProviding
{

    // A missing contact row counts as not blocked.
    override suspend fun isContactBlocked(accountId: UUID, contactId: UUID): Boolean =
        database.accountContactDao().get(accountId, contactId)?.isBlocked ?: false

    override suspend fun setConversationMuted(conversationId: UUID, muted: Boolean) {
        database.conversationDao().updateMuted(conversationId, muted)
    }

    override suspend fun setContactBlocked(accountId: UUID, contactId: UUID, blocked: Boolean) {
        // Copying the existing row keeps its other fields and changes only the blocked flag.
        val existing = database.accountContactDao().get(accountId, contactId)
        if (existing != null) {
            database.accountContactDao().upsert(existing.copy(isBlocked = blocked))
        } else {
            database.accountContactDao().upsert(
                AccountContactEntity(
                    accountId = accountId,
                    contactEmailId = contactId,
                    isBlocked = blocked
                )
            )
        }
    }

    override suspend fun leaveConversation(conversationId: UUID) {
        // Leaving only archives the conversation; its row is kept.
        database.conversationDao().updateArchived(conversationId, true)
    }

    override suspend fun activeInviteLinkToken(conversationId: UUID): String? =
        database.inviteLinkDao().getActiveForConversation(conversationId)?.token

    override suspend fun generateInviteLinkToken(conversationId: UUID): String {
        // Reuses the active token, so repeated calls for one conversation never create a second
        // active link.
        val existing = database.inviteLinkDao().getActiveForConversation(conversationId)
        if (existing != null) return existing.token
        // Strips the hyphens from a random UUID, so the token is 32 hex characters, e.g. "3f2a…"
        // with no separators.
        val token = UUID.randomUUID().toString().replace("-", "")
        database.inviteLinkDao().upsert(
            InviteLinkEntity(
                token = token,
                conversationId = conversationId
            )
        )
        return token
    }

    override suspend fun fetchConversationAttachments(conversationId: UUID): List<AttachmentSummarySnapshot> {
        return database.attachmentDao().getByConversation(conversationId).mapNotNull { attachment ->
            val messageId = attachment.messageId
            // Attachments not linked to a message are dropped.
            if (messageId == null) null else attachment.toSummarySnapshot(messageId)
        }
    }

    override suspend fun searchMessages(
        query: String,
        conversationId: UUID?,
        conversationType: ConversationType?,
        accountId: UUID,
        limit: Int
    ): List<SearchResult> {
        val trimmed = query.trim()
        // A blank or whitespace-only query returns no results without touching the database.
        if (trimmed.isBlank()) return emptyList()
        // A conversation id takes precedence over a conversation type; with neither, the whole
        // account is searched.
        val messages = when {
            conversationId != null ->
                database.messageDao().searchByBodyInConversation(accountId, conversationId, trimmed, limit)
            conversationType != null ->
                database.messageDao().searchByBodyForConversationType(accountId, conversationType, trimmed, limit)
            else ->
                database.messageDao().searchByBody(accountId, trimmed, limit)
        }
        val results = mutableListOf<SearchResult>()
        for (message in messages) {
            // Messages with no conversation id, or whose conversation row is missing, are skipped,
            // so the result can be shorter than limit.
            val cid = message.conversationId ?: continue
            val conversation = database.conversationDao().getById(cid) ?: continue
            val body = message.body
            if (body != null) {
                // The title falls back from title to subject to groupId.
                results.add(
                    SearchResult(
                        id = message.id,
                        messageId = message.id,
                        conversationId = cid,
                        conversationTitle = conversation.title ?: conversation.subject ?: conversation.groupId,
                        conversationType = conversation.type,
                        body = body,
                        matchRange = 0..0,
                        timestamp = message.timestamp
                    )
                )
            }
        }
        return results
    }

    override fun observeAccountById(accountId: UUID) =
        database.accountDao().observeAccountById(accountId)

    override fun observeAllAccounts() =
        database.accountDao().observeAllAccounts()

}
