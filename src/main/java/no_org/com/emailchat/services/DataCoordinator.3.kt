package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import no_org.com.emailchat.models.AttachmentEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType
import no_org.com.emailchat.models.OutboxItemEntity

/**
 * Business orchestration layer for EmailChat.
 */
class DataCoordinator(
    private val database: EmailChatDatabase,
    private val inboundDetailLookup: BaselineInboundDetailLookup = BaselineInboundDetailLookup { _, _ -> null },
    private val vcfResolver: BaselineVCFResolver = BaselineVCFResolver { _, _, _, _, _, _ -> null }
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

    override suspend fun createOutgoingMessageAndQueue(request: OutgoingMessageRequest): OutgoingMessageResult {
        val normalizedBody = request.body?.takeIf { it.isNotBlank() }
        // A blank body counts as no body, so a message needs non-blank text or at least one
        // attachment. This check runs before the transaction, so empty input never touches the
        // database.
        if (normalizedBody == null && request.attachments.isEmpty()) {
            throw OutgoingMessageError.InvalidBody()
        }

        // The message, attachments, outbox item and conversation update are written in one
        // transaction, so any error thrown below rolls back every row written before it.
        return database.withTransaction {
            val conversation = database.conversationDao().getById(request.conversationId)
                ?: throw OutgoingMessageError.ConversationNotFound()
            if (conversation.type == ConversationType.CHANNEL) {
                throw OutgoingMessageError.ChannelDeferred()
            }

            val accountId = conversation.accountId
                ?: throw OutgoingMessageError.AccountNotFound()
            val account = database.accountDao().getAccountById(accountId)
                ?: throw OutgoingMessageError.AccountNotFound()
            if (!isStandardMailSmtpRoute(account)) {
                throw OutgoingMessageError.UnsupportedRoute()
            }

            val to = recipientEmailsForConversation(
                conversationId = conversation.id,
                accountEmail = account.emailAddress
            )
            if (to.isEmpty()) {
                throw OutgoingMessageError.NoRecipients()
            }

            // This one timestamp is used for the message date, receivedAt, the attachments, the
            // outbox and the conversation, so they all agree.
            val createdAt = request.createdAt ?: Instant.now()
            // Used as both the message subject and the conversation preview.
            val preview = normalizedBody?.take(100)
                ?: request.attachments.firstOrNull()?.fileName?.takeIf { it.isNotBlank() }
                ?: "Attachment"

            val messageId = OutboundMessageIdentity.generateMessageId(
                senderEmail = account.emailAddress,
                date = createdAt
            )
            // A caller-supplied id is reused, so upserting the same request again replaces the row
            // instead of adding a second one.
            val localMessageId = request.localMessageId ?: UUID.randomUUID()
            val replyToId = request.replyToId
            val messageType = if (request.attachments.isEmpty()) {
                MessageType.TEXT
            } else {
                MessageType.MEDIA
            }

            val message = MessageEntity(
                id = localMessageId,
                messageId = messageId,
                inReplyTo = replyToId,
                type = messageType,
                text = normalizedBody,
                subject = preview,
                date = createdAt,
                status = MessageStatus.QUEUED,
                isFromMe = true,
                senderAddress = account.emailAddress,
                receipientAddresses = to,
                receivedAt = createdAt,
                accountId = account.id,
                conversationId = conversation.id
            )
            // The message row is written first because the attachment and outbox rows carry its
            // id.
            database.messageDao().upsert(message)

            val attachments = request.attachments.map { attachment ->
                AttachmentEntity(
                    type = attachment.type,
                    fileName = attachment.fileName.ifBlank { "Attachment" },
                    mimeType = attachment.mimeType.ifBlank { "application/octet-stream" },
                    fileSize = attachment.fileSize,
                    localPath = attachment.localPath,
                    thumbnailData = attachment.thumbnailData,
                    downloaded = true,
                    conversationId = conversation.id,
                    messageId = message.id,
                    createdAt = createdAt
                )
            }
            database.attachmentDao().upsert(attachments)

            database.outboxDao().upsert(
                OutboxItemEntity(
                    messageId = message.id,
                    targetEmailAddresses = to,
                    nextAttemptAt = createdAt,
                    createdAt = createdAt,
                    accountId = account.id
                )
            )

            val previousDate = conversation.lastMessageDate
            // The conversation's last date only moves forward. If it is 10:05 and a message is
            // created at 10:00, the date and preview stay unchanged. An equal timestamp replaces
            // the preview.
            val updateLastMessage = previousDate == null || createdAt >= previousDate
            val previewText = if (updateLastMessage) preview else conversation.lastMessagePreview

            database.conversationDao().upsert(
                conversation.copy(
                    lastMessageDate = if (updateLastMessage) createdAt else previousDate,
                    lastMessagePreview = previewText
                )
            )

            OutgoingMessageResult(
                messageId = message.id,
                to = to,
                accountId = account.id
            )
        }
    }

    override suspend fun retryOutgoingMessage(messageId: UUID) {
        retryOutgoingMessage(messageId, Instant.now())
    }

}
