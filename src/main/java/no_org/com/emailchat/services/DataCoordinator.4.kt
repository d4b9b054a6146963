package no_org.com.emailchat.services

import java.time.Instant
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.toUuidOrNull

class DataCoordinator(
    private val database: EmailChatDatabase,
) : BaselineSyncStateProviding,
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
    SettingsDataProviding {

    override suspend fun pendingOutboxItems(now: Instant): List<OutboxWorkItem> {
        // Only items due at `now` are returned, each resolved into a fresh snapshot of its
        // message, conversation, account and channel.
        return database.outboxDao().getDueItems(now).map { item ->
            val message = item.messageId?.let { database.messageDao().getById(it) }
            // Items without a message id get an empty attachment list rather than null;
            // attachments lacking their own message id are dropped when mapped below.
            val attachments = item.messageId
                ?.let { database.attachmentDao().getByMessage(it) }
                .orEmpty()
            val conversation = message?.conversationId?.let { database.conversationDao().getById(it) }
            val account = database.accountDao().getAccountById(item.accountId)
            // Prefer the email Message-ID of the local reply target; fall back to the stored one.
            val replyTargetEmailMessageId = message?.replyToMessageId
                ?.let { database.messageDao().getById(it) }
                ?.emailMessageId
                ?: message?.replyToEmailMessageId
            val quotedContextBlock = message?.let { quotedContextBlock(it, account) }
            // An id that doesn't parse as a UUID skips the channel lookup, so description and
            // visibility go out null while the channel name from the outbox item is still sent.
            val channelId = item.emailChatChannelId?.toUuidOrNull()
            val channel = channelId?.let { database.channelDao().getById(it) }

            OutboxWorkItem(
                id = item.id,
                messageId = item.messageId,
                recipientEmails = item.recipientEmails,
                createdAt = item.createdAt,
                retryCount = item.retryCount,
                account = account,
                message = message,
                attachments = attachments.mapNotNull { attachment ->
                    attachment.messageId?.let { messageId -> attachment.toSummarySnapshot(messageId) }
                },
                conversation = conversation,
                replyTargetEmailMessageId = replyTargetEmailMessageId,
                quotedContextBlock = quotedContextBlock,
                emailChatChannelId = item.emailChatChannelId,
                emailChatChannelName = item.emailChatChannelName,
                emailChatChannelDescription = channel?.channelDescription,
                emailChatChannelIsPublic = channel?.isPublic,
                emailChatType = item.emailChatType,
            )
        }
    }

    /**
     * Yields null, meaning no quoted block, when the message has no conversation or no quote
     * source is found.
     */
    private suspend fun quotedContextBlock(message: MessageEntity, account: AccountEntity): String? {
        val conversationId = message.conversationId ?: return null
        val source = quoteSourceMessage(message, conversationId) ?: return null
        val snippet = quotedSnippet(source)
        return QuotedContextRenderer.render(
            timestamp = source.timestamp,
            senderIdentity = quoteSenderIdentity(source, account),
            textContent = snippet,
        )
    }
}
