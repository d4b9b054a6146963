/*
 * Keeps all of the app's email-chat data in a Room database and exposes it to screens, the outbox
 * worker and sync code. Screens observe conversation lists, pages and accounts as Flows, and
 * actions such as sending, deleting, subscribing and editing contacts run as suspend calls, with
 * many multi-row changes wrapped in one database transaction. Outgoing mail is written as message,
 * attachment and outbox rows by createOutgoingMessageAndQueue; pendingOutboxItems assembles due
 * work, and the mark and schedule methods record each delivery outcome on both the outbox row and
 * the message row. Inbound sync goes through persistInboundMetadata, which drops tombstoned and
 * already stored identities, then resolves channel, conversation, contacts and participants per
 * record before storing the message and its attachment metadata. Local deletions write tombstones
 * first so that those Message-IDs are skipped by later syncs, and per-account sync checkpoints
 * live in the account row's sync state.
 */
package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import no_org.com.emailchat.models.AccountContactEntity
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AccountSyncState
import no_org.com.emailchat.models.AttachmentEntity
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.DeletedMessageTombstoneEntity
import no_org.com.emailchat.models.EWSSyncCheckpoint
import no_org.com.emailchat.models.InviteLinkEntity
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.MessageType
import no_org.com.emailchat.models.OutboxItemEntity
import no_org.com.emailchat.models.ParticipantEntity
import no_org.com.emailchat.models.ParticipantRole
import no_org.com.emailchat.models.RemoteAttachmentReference
import no_org.com.emailchat.models.RemoteMessageReference
import no_org.com.emailchat.models.SearchResult
import no_org.com.emailchat.models.SendTransportType
import no_org.com.emailchat.models.StoredTextPartDescriptor
import no_org.com.emailchat.models.SyncCheckpoint
import no_org.com.emailchat.models.isStandardMailSmtpRoute
import no_org.com.emailchat.models.toUuidOrNull

/**
 * Data layer backed by the Room database.
 *
 * DataCoordinator implements the screens' data interfaces and serves the UI
 * from observed Room queries. Conversation I/O uses the
 * message/conversation/participant rows.
 *
 * Business orchestration layer for EmailChat.
 * Provides stored data and actions for the app's feature interfaces.
 */
@Suppress("LargeClass")
class DataCoordinator(
    internal val database: EmailChatDatabase,
    private val credentialStore: CredentialStore,
    internal val mediaCacheManager: MediaCacheManager,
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
    /**
     * Only reidentifyGroups uses this helper; it shares the same database instance, so its writes
     * land in the same tables this class reads.
     */
    private val groupReidentifier = GroupReidentifier(database)
    /**
     * The list repository is built from just the conversation and participant DAOs, so list
     * queries never touch message rows directly.
     */
    private val conversationListRepository =
        ConversationListRepository(
            conversations = database.conversationDao(),
            participants = database.participantDao(),
        )
    /**
     * Backs the conversation page, draft and read-marking calls; those paths go through it rather
     * than through the DAOs here.
     */
    private val conversationRepository = ConversationRepository(database)

    /**
     * Pure delegation: the optional query, the type and the archived flag are all handled by the
     * list repository, and the Flow re-emits whenever Room sees the underlying tables change.
     */
    override fun observeConversationList(
        accountId: UUID,
        type: ConversationType,
        query: String?,
        isArchived: Boolean,
    ): Flow<List<ConversationEntity>> = conversationListRepository.observeConversations(accountId, type, query, isArchived)

    /**
     * Delegates to the list repository with the same account, type and archived filter as the
     * list, so the badge and the list describe the same set of conversations.
     */
    override fun observeUnreadTotal(
        accountId: UUID,
        type: ConversationType,
        isArchived: Boolean,
    ): Flow<Int> = conversationListRepository.observeUnreadTotal(accountId, type, isArchived)

    /**
     * No current value is read here; the DAO call alone decides the new pinned state.
     */
    override suspend fun toggleConversationPinned(conversationId: UUID) {
        database.conversationDao().togglePinned(conversationId)
    }

    /**
     * Like pinning, the flip happens in a single DAO call; setConversationMuted further down sets
     * an explicit value instead.
     */
    override suspend fun toggleConversationMuted(conversationId: UUID) {
        database.conversationDao().toggleMuted(conversationId)
    }

    /**
     * The limit caps how many messages the page snapshot holds; the Flow may emit null, which the
     * screen receives as is.
     */
    override fun observeConversationPage(
        conversationId: UUID,
        limit: Int,
    ): Flow<ConversationPageSnapshot?> = conversationRepository.observeConversationPage(conversationId, limit)

    /**
     * Archiving only sets the flag; messages, participants and outbox rows stay, so the
     * conversation can still be read and still sends.
     */
    override suspend fun archiveConversation(conversationId: UUID) {
        database.conversationDao().updateArchived(conversationId, true)
    }

    override suspend fun deleteConversation(conversationId: UUID) {
        // Record deletion tombstones for the conversation's messages BEFORE
        // any row goes away, then remove every row tied to the conversation.
        database.withTransaction {
            // The messages are loaded first because the tombstones need each row's account id and
            // Message-ID, which are gone once the message rows are deleted.
            val messages = database.messageDao().getForConversation(conversationId)
            recordDeletionTombstones(messages)
            // Outbox rows go before the messages they point at, so no queued send survives for a
            // message that no longer exists; tombstones are kept, unlike in clearMessages.
            database.outboxDao().deleteForConversation(conversationId)
            database.attachmentDao().deleteForConversation(conversationId)
            database.messageDao().deleteForConversation(conversationId)
            database.participantDao().deleteForConversation(conversationId)
            database.inviteLinkDao().deleteForConversation(conversationId)
            // The conversation row is removed last, after every row that references it; any
            // failure rolls the whole transaction back, leaving nothing half deleted.
            database.conversationDao().deleteById(conversationId)
        }
    }

    /**
     * A conversation without a stored draft yields an empty string rather than null.
     */
    override suspend fun conversationDraftText(conversationId: UUID): String = conversationRepository.conversationDraftText(conversationId).orEmpty()

    override suspend fun updateConversationDraft(
        conversationId: UUID,
        text: String?,
    ) {
        // The text is passed through unchanged; the repository decides how null or blank drafts
        // are stored.
        conversationRepository.updateDraft(conversationId, text)
    }

    override suspend fun markConversationRead(conversationId: UUID) {
        // Read state is handled by the conversation repository; nothing here touches unread counts
        // directly.
        conversationRepository.markRead(conversationId)
    }

    /**
     * Deletes a single message locally. Records a deletion tombstone, removes
     * any pending outbox delivery, the message's attachment rows and the
     * message row, then refreshes the conversation's cached summary.
     */
    override suspend fun deleteMessage(messageId: UUID) {
        database.withTransaction {
            // An unknown id ends the transaction without any write, so deleting an already deleted
            // message is a no-op.
            val message = database.messageDao().getById(messageId) ?: return@withTransaction
            // Record the tombstone before the message row (and its Message-ID)
            // disappears.
            recordDeletionTombstones(listOf(message))
            // Removing the outbox row stops a pending or retrying delivery of the message being
            // deleted.
            database.outboxDao().deleteByMessageId(messageId)
            database.attachmentDao().deleteForMessage(messageId)
            database.messageDao().deleteById(messageId)
            // If this was the conversation's last message, refreshConversationSummary removes the
            // conversation itself together with its participants and invite links.
            message.conversationId?.let { refreshConversationSummary(it) }
        }
    }

    /**
     * The account's locally known IMAP message references, grouped by IMAP
     * mailbox. [newerThan] limits the query to messages newer than that time.
     */
    suspend fun imapMessageReferencesByMailbox(
        accountId: UUID,
        newerThan: Instant,
    ): Map<String, List<MailboxMessageReference>> =
        database
            .messageDao()
            .getRemoteReferencedForAccount(accountId, newerThan)
            .mapNotNull { message ->
                val reference = message.remoteMessageReference
                // Messages with an EWS reference or with none are dropped here, so only IMAP
                // mailboxes appear as keys; for example two INBOX messages and one Sent message
                // give {"INBOX": [a, b], "Sent": [c]}, each list in the DAO's order.
                if (reference is RemoteMessageReference.Imap) {
                    reference.mailbox to
                        MailboxMessageReference(
                            messageId = message.id,
                            emailMessageId = message.emailMessageId,
                            uid = reference.uid,
                        )
                } else {
                    // Returning null lets mapNotNull remove the entry before grouping.
                    null
                }
            }.groupBy(keySelector = { it.first }, valueTransform = { it.second })

    /**
     * Deletes the messages with the given ids and refreshes the affected
     * conversations.
     */
    suspend fun deleteMessagesByIds(messageIds: List<UUID>) {
        // An empty list returns before opening a transaction or running any query.
        if (messageIds.isEmpty()) {
            return
        }
        database.withTransaction {
            // Ids with no stored row are simply missing from the result, so unknown ids are
            // ignored rather than reported.
            val messages = database.messageDao().getByIds(messageIds)
            deleteMessagesAndRefresh(messages)
        }
    }

    /**
     * Deletes local messages whose EWS item id appears in itemIds and returns how many local rows
     * were removed; no tombstones are written on this path.
     */
    suspend fun reconcileRemoteEwsDeletions(
        accountId: UUID,
        itemIds: List<String>,
    ): Int {
        // Ids are trimmed, blanks dropped and duplicates merged, for example [" AAA ", "", "AAA"]
        // becomes {"AAA"}.
        val normalized = itemIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        // Nothing usable to match means no transaction is opened and zero is reported.
        if (normalized.isEmpty()) return 0

        return database.withTransaction {
            // All messages of the account are loaded and filtered in memory, matching the EWS item
            // id exactly and case-sensitively; IMAP messages never match.
            val remoteMessages = database.messageDao().getForAccount(accountId)
                .filter { entity ->
                    val reference = entity.remoteMessageReference
                    reference is RemoteMessageReference.Ews && normalized.contains(reference.itemId)
                }
            deleteMessagesAndRefresh(remoteMessages)
            // The count is of local rows, so it can differ from the number of ids passed in: ids
            // unknown locally add nothing, and several rows sharing one item id each count.
            remoteMessages.size
        }
    }

    /**
     * Callers run this inside their own transaction; it deletes each message with its outbox and
     * attachment rows, then recomputes every touched conversation once.
     */
    private suspend fun deleteMessagesAndRefresh(messages: List<MessageEntity>) {
        if (messages.isEmpty()) return

        // Conversation ids are collected before deletion, as a set, so five deleted messages
        // spread over two conversations cause two refreshes, not five.
        val affectedConversationIds = messages.mapNotNull { it.conversationId }.toSet()
        messages.forEach { message ->
            database.outboxDao().deleteByMessageId(message.id)
            database.attachmentDao().deleteForMessage(message.id)
            database.messageDao().deleteById(message.id)
        }

        // Refreshing runs after all deletions, so the newest remaining message and the unread
        // count are computed from what is left; conversations left empty are deleted by the
        // refresh.
        affectedConversationIds.forEach { conversationId ->
            refreshConversationSummary(conversationId)
        }
    }

    /**
     * Stores a tombstone for every message that has an account and a non-blank Message-ID,
     * keyed by the lower-cased account id and the Message-ID.
     */
    private suspend fun recordDeletionTombstones(messages: List<MessageEntity>) {
        // A message lacking an account id or having a blank Message-ID gets no tombstone, so such
        // messages cannot be suppressed on a later sync.
        val tombstones = messages.mapNotNull { message ->
            val accountId = message.accountId ?: return@mapNotNull null
            val emailMessageId = message.emailMessageId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // The Message-ID is used as stored, not trimmed or lower-cased, so suppression matches
            // only the exact same text; an account id 123e4567-e89b-12d3-a456-426614174000 and
            // Message-ID <a@b> give the key 123e4567-e89b-12d3-a456-426614174000|<a@b>.
            val compositeKey = accountId.toString().lowercase(Locale.US) + "|" + emailMessageId
            DeletedMessageTombstoneEntity(
                key = compositeKey,
                accountId = accountId,
                messageIdentity = emailMessageId,
            )
        }
        // Skipping the insert for an empty list avoids a DAO call when no message qualified.
        if (tombstones.isNotEmpty()) {
            database.deletedMessageTombstoneDao().insert(tombstones)
        }
    }

    /**
     * Recomputes a conversation's last date, preview and unread count from its remaining message
     * rows, or deletes the conversation once none remain.
     */
    private suspend fun refreshConversationSummary(conversationId: UUID) {
        // A conversation that is already gone needs no refresh.
        val conversation = database.conversationDao().getById(conversationId) ?: return
        // Only the newest message is fetched; the DAO's ordering decides which one that is.
        val latestMessage = database.messageDao().getLatestForConversation(conversationId, limit = 1).firstOrNull()

        // An emptied conversation is removed with its participants and invite links; outbox and
        // attachment rows are expected to be gone already, since both callers delete them first.
        if (latestMessage == null) {
            database.participantDao().deleteForConversation(conversationId)
            database.inviteLinkDao().deleteForConversation(conversationId)
            database.conversationDao().deleteById(conversationId)
            return
        }

        // The unread count is recounted from message rows rather than decremented, so deleting one
        // unread message of three leaves two without any arithmetic here; the preview falls back
        // to the first 100 body characters when no preview text is stored.
        database.conversationDao().update(
            conversation.copy(
                lastMessageDate = latestMessage.timestamp,
                lastMessagePreview = latestMessage.previewText ?: latestMessage.body?.take(PREVIEW_CHARACTER_LIMIT),
                unreadCount = database.messageDao().countUnreadForConversation(conversationId),
            ),
        )
    }

    /**
     * Validates the request, then in one transaction writes the message, its attachments, an
     * outbox item and the conversation's last-message fields, so the worker never sees an outbox
     * row without its message or the reverse.
     */
    override suspend fun createOutgoingMessageAndQueue(request: OutgoingMessageRequest): OutgoingMessageResult {
        // A blank body counts as no body, so "   " with no attachments fails as InvalidBody.
        val normalizedBody = request.body?.takeIf { it.isNotBlank() }
        // This check runs before any transaction opens, so an empty request causes no database
        // access.
        if (normalizedBody == null && request.attachments.isEmpty()) {
            throw OutgoingMessageError.InvalidBody()
        }

        return database.withTransaction {
            // Errors thrown inside the transaction roll it back; nothing has been written at this
            // point anyway.
            val conversation = database.conversationDao().getById(request.conversationId)
                ?: throw OutgoingMessageError.ConversationNotFound()
            // Channel conversations are refused here; channel traffic uses control outbox items
            // such as the subscribe request.
            if (conversation.type == ConversationType.CHANNEL) {
                throw OutgoingMessageError.ChannelDeferred()
            }

            // A conversation without an account and an account id that no longer resolves both
            // surface as the same AccountNotFound error.
            val accountId = conversation.accountId
                ?: throw OutgoingMessageError.AccountNotFound()
            val account = database.accountDao().getAccountById(accountId)
                ?: throw OutgoingMessageError.AccountNotFound()
            // Standard-mail SMTP and EWS are the routes RoutedMessageDeliverer sends on.
            if (!account.isStandardMailSmtpRoute() && account.sendTransport != SendTransportType.EWS) {
                throw OutgoingMessageError.UnsupportedRoute()
            }

            // Recipients are every participant's contact address except the account's own,
            // lower-cased and de-duplicated.
            val to = recipientEmailsForConversation(
                conversationId = conversation.id,
                accountEmail = account.emailAddress
            )
            // A conversation whose only participant is the account itself produces an empty list
            // and is refused.
            if (to.isEmpty()) {
                throw OutgoingMessageError.NoRecipients()
            }

            // This one timestamp is used for the message date, locallyPersistedAt, the attachments, the
            // outbox and the conversation, so they all agree.
            val createdAt = request.createdAt ?: Instant.now()
            // Used as both the message preview and the conversation preview.
            val preview = normalizedBody?.take(PREVIEW_CHARACTER_LIMIT)
                ?: request.attachments.firstOrNull()?.fileName?.takeIf { it.isNotBlank() }
                ?: "Attachment"

            // The Message-ID is created up front and stored on the row; when delivery succeeds,
            // updateMessageStatus can replace it with the id the deliverer reports.
            val messageId = OutboundMessageIdentity.generateMessageId(
                senderEmail = account.emailAddress,
                date = createdAt
            )
            // A caller-supplied local id lets the screen refer to the row before this call
            // returns; otherwise a random one is drawn.
            val localMessageId = request.localMessageId ?: UUID.randomUUID()
            val replyToId = request.replyToId
            // Any attachment makes the message MEDIA, even when it also has text.
            val messageType = if (request.attachments.isEmpty()) {
                MessageType.TEXT
            } else {
                MessageType.MEDIA
            }

            val message = MessageEntity(
                id = localMessageId,
                emailMessageId = messageId,
                replyToMessageId = replyToId,
                type = messageType,
                body = normalizedBody,
                previewText = preview,
                timestamp = createdAt,
                status = MessageStatus.QUEUED,
                isOutgoing = true,
                senderEmail = account.emailAddress,
                recipientEmails = to,
                locallyPersistedAt = createdAt,
                accountId = account.id,
                conversationId = conversation.id
            )
            // The message row is written first because the attachments and the outbox item
            // reference its id.
            database.messageDao().upsert(message)

            // Attachments come from local files, so they are marked downloaded; blank names become
            // Attachment and blank MIME types application/octet-stream.
            val attachments = request.attachments.map { attachment ->
                AttachmentEntity(
                    type = attachment.type,
                    fileName = attachment.fileName.ifBlank { "Attachment" },
                    mimeType = attachment.mimeType.ifBlank { "application/octet-stream" },
                    fileSize = attachment.fileSize,
                    localPath = attachment.localPath,
                    thumbnailData = attachment.thumbnailData,
                    isDownloaded = true,
                    conversationId = conversation.id,
                    messageId = message.id,
                    messageTimestamp = createdAt
                )
            }
            database.attachmentDao().upsert(attachments)

            // nextAttemptAt equals createdAt, so the item is due from the moment it is created,
            // and its retry count and flags start at their defaults.
            database.outboxDao().upsert(
                OutboxItemEntity(
                    messageId = message.id,
                    recipientEmails = to,
                    nextAttemptAt = createdAt,
                    createdAt = createdAt,
                    accountId = account.id
                )
            )

            val previousDate = conversation.lastMessageDate
            // A backdated message does not replace a newer summary: with the last message at 10:05
            // and createdAt 10:00, date and preview stay; equal times count as newer.
            val updateLastMessage = previousDate == null || createdAt >= previousDate
            val previewText = if (updateLastMessage) preview else conversation.lastMessagePreview

            // The unread count is left as it is, since the account's own message is not unread.
            database.conversationDao().upsert(
                conversation.copy(
                    lastMessageDate = if (updateLastMessage) createdAt else previousDate,
                    lastMessagePreview = previewText
                )
            )

            OutgoingMessageResult(
                messageId = message.id,
                recipients = to,

                accountId = account.id
            )
        }
    }

    /**
     * Uses the current time and discards the Boolean result; failures still surface as thrown
     * errors.
     */
    override suspend fun retryOutgoingMessage(messageId: UUID) {
        retryOutgoingMessage(messageId, Instant.now())
    }

    /**
     * Builds one work item per due outbox row, looking up its message, attachments, conversation,
     * account, reply target and channel row by row, so each item costs several queries.
     */
    override suspend fun pendingOutboxItems(now: Instant): List<OutboxWorkItem> {
        return database.outboxDao().getDueItems(now).map { item ->
            val message = item.messageId?.let { database.messageDao().getById(it) }
            val attachments = item.messageId
                ?.let { database.attachmentDao().getByMessage(it) }
                .orEmpty()
            val conversation = message?.conversationId?.let { database.conversationDao().getById(it) }
            // The account may be missing; the work item then carries a null account and the
            // consumer has to handle that.
            val account = database.accountDao().getAccountById(item.accountId)
            // Prefer the email Message-ID of the local reply target; fall back to the stored one.
            val replyTargetEmailMessageId = message?.replyToMessageId
                ?.let { database.messageDao().getById(it) }
                ?.emailMessageId
                ?: message?.replyToEmailMessageId
            // Quoted context is built only when the message still exists; see quotedContextBlock
            // for when it stays null.
            val quotedContextBlock = message?.let { quotedContextBlock(it, account) }
            // The outbox stores the channel id as text; one that does not parse as a UUID leaves
            // the channel description and public flag null while the id and name are still passed
            // along.
            val channelId = item.emailChatChannelId?.toUuidOrNull()
            val channel = channelId?.let { database.channelDao().getById(it) }

            // Channel name and type come from the outbox row itself, while description and public
            // flag come from the current channel row.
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
                inReplyToEmailMessageId = replyTargetEmailMessageId,
                quotedContext = quotedContextBlock,
                emailChatChannelId = item.emailChatChannelId,
                emailChatChannelName = item.emailChatChannelName,
                emailChatChannelDescription = channel?.channelDescription,
                emailChatChannelIsPublic = channel?.isPublic,
                emailChatType = item.emailChatType,
            )
        }
    }

    /**
     * Produces the quoted block only when the message belongs to a conversation and a quotable
     * earlier message exists; otherwise null.
     */
    private suspend fun quotedContextBlock(message: MessageEntity, account: AccountEntity?): String? {
        val conversationId = message.conversationId ?: return null
        val source = quoteSourceMessage(message, conversationId) ?: return null
        val snippet = quotedSnippet(source)
        return QuotedContextRenderer.render(
            sourceTimestamp = source.timestamp,
            senderIdentity = quoteSenderIdentity(source, account),
            snippet = snippet,
        )
    }

    // Prefers the explicit reply target; otherwise falls back to the nearest earlier non-system message.
    private suspend fun quoteSourceMessage(
        message: MessageEntity,
        conversationId: UUID,
    ): MessageEntity? {
        // An explicit reply target is honoured only if it exists, is not the message itself and is
        // not a SYSTEM message; otherwise the search falls through.
        val replyToMessageId = message.replyToMessageId
        val explicitSource = replyToMessageId?.let { database.messageDao().getById(it) }
        if (explicitSource != null &&
            explicitSource.id != message.id &&
            explicitSource.type != MessageType.SYSTEM
        ) {
            return explicitSource
        }

        // The first non-SYSTEM row in the DAO's returned order wins, so the DAO's ordering decides
        // which earlier message counts as nearest.
        return database.messageDao()
            .previousInConversation(
                conversationId = conversationId,
                timestamp = message.timestamp,
                messageId = message.id,
            )
            .firstOrNull { it.type != MessageType.SYSTEM }
    }

    private suspend fun quotedSnippet(source: MessageEntity): String {
        // The body wins over the preview even when it is only whitespace: a body of "  " trims to
        // empty and goes to the attachment fallback without ever trying the preview.
        val text = (source.body ?: source.previewText)?.trim().orEmpty()
        if (text.isNotEmpty()) return text

        // Only the first attachment's name, in the DAO's order, is offered to the fallback text.
        val attachmentName =
            database.attachmentDao().getByMessage(source.id).firstOrNull()?.fileName
        return QuotedContextRenderer.snippetFallback(source.type, attachmentName)
    }

    private suspend fun quoteSenderIdentity(
        source: MessageEntity,
        account: AccountEntity?,
    ): String {
        // Outgoing messages are attributed to the account's display name with the stored sender
        // address as the second choice.
        if (source.isOutgoing) {
            return QuotedContextRenderer.senderIdentity(account?.displayName, source.senderEmail)
        }

        // Incoming senders are looked up by their stored address; with no matching contact, a null
        // name is passed and the renderer falls back to the address.
        val contact = database.contactDao().getByEmail(source.senderEmail)
        return QuotedContextRenderer.senderIdentity(
            contact?.let { ContactName.displayName(it.firstName, it.lastName, it.emailAddress) },
            source.senderEmail,
        )
    }

    override suspend fun markOutboxItemSending(messageId: UUID?) {
        // Control items have no message id, so there is nothing to mark and the call returns at
        // once.
        val id = messageId ?: return
        updateMessageStatus(id, MessageStatus.SENDING)
    }

    override suspend fun markOutboxItemDelivered(itemId: UUID, messageId: UUID?, emailMessageId: String) {
        // One transaction, so a message is never left SENT while its outbox item survives to be
        // sent again, or the reverse. A control item has no message, so only its outbox row goes.
        database.withTransaction {
            if (messageId != null) {
                // The reported Message-ID replaces the generated one only when it is non-blank,
                // and SENT may also advance the conversation's last date and preview.
                updateMessageStatus(messageId, MessageStatus.SENT, emailMessageId)
            }
            database.outboxDao().deleteById(itemId)
        }
    }

    override suspend fun scheduleOutboxItemRetry(
        itemId: UUID,
        messageId: UUID?,
        retryCount: Int,
        nextAttemptAt: Instant,
        error: String?,
    ) {
        database.withTransaction {
            // A missing outbox row is skipped silently, but the message is still moved back to
            // QUEUED.
            database.outboxDao().getById(itemId)?.let { item ->
                database.outboxDao().update(
                    item.copy(
                        retryCount = retryCount,
                        lastError = error,
                        nextAttemptAt = nextAttemptAt,
                        isTerminal = false,
                        isAuthBlocked = false,
                    ),
                )
            }
            if (messageId != null) {
                // QUEUED rather than FAILED shows the message as still pending while it waits for
                // the next attempt.
                updateMessageStatus(messageId, MessageStatus.QUEUED)
            }
        }
    }

    override suspend fun markOutboxItemTerminal(itemId: UUID, messageId: UUID?, error: String?) {
        database.withTransaction {
            // Marking terminal keeps the outbox row, with its error, instead of deleting it;
            // retryOutgoingMessage later resets it on the same row.
            database.outboxDao().getById(itemId)?.let { item ->
                database.outboxDao().update(
                    item.copy(
                        lastError = error,
                        isTerminal = true,

                        isAuthBlocked = false,
                    ),
                )
            }
            if (messageId != null) {
                // FAILED is one of the statuses retryOutgoingMessage accepts, so a terminal send
                // can still be retried by the user.
                updateMessageStatus(messageId, MessageStatus.FAILED)
            }
        }
    }

    override suspend fun markAccountOutboxAuthBlocked(accountId: UUID, error: String): Int =
        database.withTransaction {
            // The count is taken before marking, so it reports how many items were newly blocked
            // by this call, not how many end up blocked.
            val affected =
                database.outboxDao()
                    .countUnblockedNonTerminalForAccount(accountId)
                    .toInt()
            database.outboxDao().markAllAuthBlockedForAccount(accountId, error)
            // Messages are moved back to the queued state together with the block, in the same
            // transaction, so the screen does not keep showing them as sending.
            database.messageDao().requeueMessagesForAuthBlockedOutbox(accountId)
            affected
        }

    /**
     * Resumes all auth-blocked outbox items of the account and re-queues their messages.
     * Returns the number of items that were auth-blocked.
     */
    override suspend fun resumeAuthBlockedOutboxItems(accountId: UUID, now: Instant): Int {
        return database.withTransaction {
            // Counted before resuming, so the return value is the number of items this call
            // unblocks.
            val blockedCount = database.outboxDao().countAuthBlockedForAccount(accountId)
            // When nothing is blocked, no message or outbox row is touched.
            if (blockedCount <= 0) return@withTransaction blockedCount

            // Re-queue the messages belonging to the resumed outbox items.
            database.messageDao().requeueMessagesForResumedOutbox(accountId)

            // Resuming uses now, so the resumed items can become due straight away instead of at
            // their old backoff time.
            database.outboxDao().resumeAllAuthBlockedForAccount(accountId, now)

            blockedCount
        }
    }

    /**
     * Retrying an outgoing message should:
     * - ensure an OutboxItemEntity exists
     * - reset delivery state (retry count/error/backoff)
     * - clear auth-block
     * - move Message to QUEUED (so the UI updates immediately)
     */
    override suspend fun retryOutgoingMessage(messageId: UUID, now: Instant): Boolean {
        return database.withTransaction {
            // Every error here is thrown inside the transaction, so a rejected retry writes
            // nothing.
            val message = database.messageDao().getById(messageId)
                ?: throw OutgoingMessageError.MessageNotFound()

            // Incoming messages and those already SENT or READ are refused; FAILED, QUEUED and
            // other statuses may be retried.
            if (!message.isOutgoing || message.status == MessageStatus.SENT || message.status == MessageStatus.READ) {
                throw OutgoingMessageError.MessageNotRetryable()
            }

            val accountId = message.accountId
                ?: throw OutgoingMessageError.AccountNotFound()

            // Recipients come from the message row as stored at send time, not from the
            // conversation's current participants.
            val recipients = message.recipientEmails
                .takeIf { it.isNotEmpty() }
                ?: throw OutgoingMessageError.NoRecipients()

            val existing = database.outboxDao().getByMessageId(messageId)

            if (existing == null) {
                // No outbox item exists -> create one.
                database.outboxDao().upsert(
                    OutboxItemEntity(
                        messageId = message.id,
                        recipientEmails = recipients,
                        createdAt = now,
                        retryCount = 0,
                        lastError = null,
                        nextAttemptAt = now,
                        isAuthBlocked = false,
                        accountId = accountId
                    )
                )
            } else {
                // Outbox exists -> reset fields so the item is immediately eligible again.
                val resumed = existing.copy(
                    recipientEmails = recipients,
                    retryCount = 0,
                    lastError = null,
                    nextAttemptAt = now,
                    isTerminal = false,
                    isAuthBlocked = false,
                )
                // Updating the existing row keeps its id and creation time while clearing the
                // retry count, error, backoff and both flags.
                database.outboxDao().update(resumed)
            }

            // Update message status so the UI reflects "Queued" again.
            database.messageDao().upsert(message.copy(status = MessageStatus.QUEUED))
            // Success always reports true; every failure is a thrown error instead of false.
            true
        }
    }

    /**
     * Thin lookup used by the checkpoint helpers and isBaselineSyncComplete; returns null for an
     * unknown id.
     */
    suspend fun getAccount(accountId: UUID): AccountEntity? {
        return database.accountDao().getAccountById(accountId)
    }

    // ----------------------------------------------------------------------------------------------
    // New Conversation / Channels
    // ----------------------------------------------------------------------------------------------

    override suspend fun createAdminChannel(
        accountId: UUID,
        name: String,
        description: String,
        isPublic: Boolean,
    ): CreateChannelResult {
        // Creates the channel row, its conversation and the owner participant in one transaction
        // and returns ids the screen can open.
        return database.withTransaction {
            val account = database.accountDao().getAccountById(accountId)
                ?: throw NewConversationError.AccountNotFound()

            // The owner address is stored lower-cased and trimmed as the channel's admin.
            val ownerEmail = account.emailAddress.lowercase(Locale.US).trim()
            val channelId = UUID.randomUUID()
            val channelConversationId = UUID.randomUUID()
            // One timestamp is shared by lastMessageDate and joinedAt.

            val now = Instant.now()
            // The channel:<id> form is the same group id that subscribeToChannel and groupId()
            // build, so inbound messages for this channel find this conversation through
            // getByGroupId.
            val channelPrimaryParticipantKey = "channel:${channelId}"

            // A blank description is stored as null rather than as an empty string.
            database.channelDao().upsert(
                ChannelEntity(
                    id = channelId,
                    name = name.trim(),
                    channelDescription = description.trim().takeIf { it.isNotEmpty() },
                    adminEmail = ownerEmail,
                    isAdmin = true,
                    isPublic = isPublic,
                )
            )

            // lastMessageDate is set to the creation time, so the new channel sorts as recent
            // before any message exists.
            database.conversationDao().upsert(
                ConversationEntity(
                    id = channelConversationId,
                    groupId = channelPrimaryParticipantKey,
                    type = ConversationType.CHANNEL,
                    title = name.trim(),
                    lastMessageDate = now,
                    lastMessagePreview = "Channel created",
                    channelId = channelId,
                    accountId = accountId,
                )
            )

            // Ensure owner participant is part of the channel.
            val contact = resolveContact(ownerEmail, account, now)
            // The owner is added with the OWNER role directly, not through resolveParticipant,
            // which would add a MEMBER.
            database.participantDao().upsert(
                ParticipantEntity(
                    id = UUID.randomUUID(),
                    role = ParticipantRole.OWNER,
                    joinedAt = now,
                    conversationId = channelConversationId,
                    contactId = contact.id,
                )
            )

            CreateChannelResult.OpenConversation(
                conversationId = channelConversationId,
                channelId = channelId,
            )
        }
    }

    override suspend fun subscribeToChannel(
        accountId: UUID,
        invite: ChannelInviteTarget
    ): SubscribeToChannelResult {
        // A blank or missing admin address fails before any transaction opens.
        val adminEmail = normalizeEmail(invite.adminEmail)
            ?: throw ChannelInviteError.InvalidInvite()

        // A blank channel name falls back to the literal Channel, used for the channel row, the
        // title and the request.
        val channelName = invite.channelName.trim().ifBlank { "Channel" }
        return database.withTransaction {
            val selfAccount = database.accountDao().getAccountById(accountId)
                ?: throw ChannelInviteError.AccountNotFound()

            val groupId = "channel:${invite.channelId}"
            // Subscribing twice returns the existing conversation with alreadyExists set, and no
            // second request is queued.
            val existingConversation = database.conversationDao().getByGroupId(accountId, groupId)

            if (existingConversation != null) {
                return@withTransaction SubscribeToChannelResult(
                    conversationId = existingConversation.id,
                    alreadyExists = true
                )
            }

            val now = Instant.now()
            // An existing channel row keeps its description and lists; only name, admin and public
            // flag are taken from the invite.
            val existingChannel = database.channelDao().getById(invite.channelId)
            database.channelDao().upsert(
                existingChannel?.copy(
                    name = channelName,
                    adminEmail = adminEmail,
                    isPublic = invite.isPublic
                ) ?: ChannelEntity(
                    id = invite.channelId,
                    name = channelName,
                    adminEmail = adminEmail,
                    isPublic = invite.isPublic,
                    subscriberEmails = emptyList(),
                    pendingSubscriberEmails = emptyList()
                )
            )

            // lastMessageDate is not set, and the preview tells a public subscription apart from a
            // request that waits for the admin.
            val conversation = ConversationEntity(
                id = UUID.randomUUID(),
                groupId = groupId,
                type = ConversationType.CHANNEL,
                title = channelName,
                createdAt = now,
                updatedAt = now,
                lastMessagePreview = if (invite.isPublic) "Subscribed" else "Subscription request sent",
                unreadCount = 0,
                isPinned = false,
                accountId = accountId,
                channelId = invite.channelId
            )
            database.conversationDao().upsert(conversation)

            // The subscriber's own contact is resolved first so the admin check below can compare
            // contact ids.
            val selfContact = resolveContact(selfAccount.emailAddress, selfAccount, now)
            database.participantDao().upsert(
                ParticipantEntity(
                    id = UUID.randomUUID(),
                    role = ParticipantRole.SUBSCRIBER,
                    joinedAt = now,
                    conversationId = conversation.id,
                    contactId = selfContact.id
                )
            )

            // The admin only gets a separate owner entry when it is not the subscribing account itself
            val adminContact = resolveContact(adminEmail, selfAccount, now)
            // Comparing contact ids rather than addresses works because both were resolved through
            // the same normalized lookup.
            if (adminContact.id != selfContact.id) {
                database.participantDao().upsert(
                    ParticipantEntity(
                        id = UUID.randomUUID(),
                        role = ParticipantRole.OWNER,
                        joinedAt = now,
                        conversationId = conversation.id,
                        contactId = adminContact.id
                    )
                )
            }

            // The request is a control outbox item without a message id; pendingOutboxItems later
            // adds the channel's description and public flag from the channel row.
            database.outboxDao().upsert(
                OutboxItemEntity(
                    recipientEmails = listOf(adminEmail),
                    createdAt = now,
                    emailChatChannelId = invite.channelId.toString(),

                    emailChatChannelName = channelName,
                    emailChatType = "subscribe-request",
                    accountId = selfAccount.id
                )
            )

            SubscribeToChannelResult(
                conversationId = conversation.id,
                alreadyExists = false
            )
        }
    }

    /**
     * Returns the account's contacts without the account's own address, sorted for display, as
     * plain contact entities without the link fields.
     */
    override suspend fun contactsForAccount(accountId: UUID): List<ContactEntity> {
        val account = database.accountDao().getAccountById(accountId) ?: return emptyList()
        // In the descending sort, contacts never interacted with come last, since Kotlin orders
        // null before any value and descending reverses that.
        val ownAddress = account.emailAddress
            ?.lowercase(Locale.US)
            ?: return emptyList()
        // Excludes the account's own address regardless of case. Sorts by most recently contacted,
        // then first name (or last name; contacts with neither sort first), then email.

        return database.accountContactDao()
            .contactsForAccount(accountId)
            .filterNot { it.emailAddress.equals(ownAddress, ignoreCase = true) }
            .sortedWith(
                compareByDescending<AccountContactRow> { it.lastInteractedAt }
                    .thenBy { contact ->
                        contact.firstName?.lowercase(Locale.US)
                            ?: contact.lastName?.lowercase(Locale.US)
                            ?: ""
                    }
                    .thenBy { it.emailAddress.lowercase(Locale.US) }
            )
            .map { joined ->
                ContactEntity(
                    id = joined.id,
                    emailAddress = joined.emailAddress,
                    firstName = joined.firstName,
                    lastName = joined.lastName,
                    avatarData = joined.avatarData
                )
            }
    }

    override suspend fun importContacts(
        accountId: UUID,
        importedContacts: List<ImportedContact>
    ): List<ContactEntity> {
        // One transaction covers all imported rows, so an error part-way rolls back every earlier
        // row of the import.
        database.withTransaction {
            val accountDao = database.accountDao()
            // A missing account aborts the whole import before any contact is touched.
            accountDao.getAccountById(accountId) ?: throw NewConversationError.AccountNotFound()

            for (row in importedContacts) {
                // Contacts without a usable e-mail address are skipped
                val normalized = normalizeEmail(row.emailAddress) ?: continue
                var contact = database.contactDao().getByEmail(normalized)
                if (contact == null) {
                    contact = ContactEntity(
                        emailAddress = normalized,
                        firstName = row.firstName,
                        lastName = row.lastName
                    )
                    database.contactDao().upsert(contact)
                } else {
                    // Existing contacts take the imported names as given, without
                    // ContactName.normalize, on every import.
                    database.contactDao().updateName(contact.id, row.firstName, row.lastName)
                }
                // A fresh id is passed for each link; the DAO decides what happens when the
                // account is already linked to the contact.
                database.accountContactDao().upsertFromAddressBook(
                    UUID.randomUUID(),
                    accountId,
                    contact.id
                )
            }
        }
        // Runs after the transaction has committed, so the returned list includes the imported
        // contacts in display order.
        return contactsForAccount(accountId)
    }

    override suspend fun updateContactName(contactId: UUID, firstName: String?, lastName: String?) {
        database.withTransaction {
            val contactDao = database.contactDao()
            val existing = contactDao.getById(contactId)
            // A missing contact fails with IllegalArgumentException, rolling back nothing because
            // nothing was written yet.
            requireNotNull(existing) { "Contact not found" }

            val normalizedFirst = ContactName.normalize(firstName)
            val normalizedLast = ContactName.normalize(lastName)
            // Comparing the normalized values means resubmitting the same names causes no writes
            // and no conversation retitling.
            if (existing.firstName == normalizedFirst && existing.lastName == normalizedLast) {
                return@withTransaction
            }

            contactDao.updateName(contactId, normalizedFirst, normalizedLast)

            // Direct-message conversations are titled after the contact, so keep them in sync
            val displayName = ContactName.displayName(
                normalizedFirst,
                normalizedLast,
                existing.emailAddress
            )
            // Every conversation the contact takes part in is checked, but only direct ones are
            // retitled below.
            for (conversationId in database.participantDao().conversationIdsForContact(contactId)) {
                val conversation = database.conversationDao().getById(conversationId) ?: continue
                // Group and channel titles stay as they are, and a DM already carrying the new
                // name is not rewritten.
                if (conversation.type == ConversationType.DM && conversation.title != displayName) {
                    database.conversationDao().update(conversation.copy(title = displayName))
                }
            }
        }
    }

    override suspend fun createOrFindDm(accountId: UUID, email: String): CreateDmResult {
        // An invalid address fails before any transaction opens.
        val normalizedEmail = normalizeEmail(email) ?: throw NewConversationError.InvalidEmail()
        return database.withTransaction {
            val account = database.accountDao().getAccountById(accountId)
                ?: throw NewConversationError.AccountNotFound()
            if (normalizedEmail.equals(account.emailAddress, ignoreCase = true)) {
                throw NewConversationError.CannotMessageSelf()
            }

            // The id does not depend on argument order, so both sides of a pair map to one
            // conversation per account.
            val groupId = dmGroupId(account.emailAddress, normalizedEmail)
            // An existing DM is reopened rather than duplicated.
            database.conversationDao().getByGroupId(accountId, groupId)?.let {
                return@withTransaction CreateDmResult.OpenConversation(it.id)
            }

            val contact = resolveContact(normalizedEmail, account, Instant.now())
            // The new DM is titled with the raw address; updateContactName renames it once the
            // contact's name changes.
            val conversation = ConversationEntity(
                groupId = groupId,
                type = ConversationType.DM,
                title = normalizedEmail,
                accountId = accountId,
            )
            database.conversationDao().upsert(conversation)
            // The other person becomes a MEMBER; the account itself is not added as a participant
            // here, unlike in createGroup.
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
            // The own address is lower-cased and trimmed so it can be filtered out of the member
            // list and then appended once.
            val selfEmail = account.emailAddress.lowercase(Locale.US).trim()
            // Members equal to the account's own address or blank are removed; duplicates are
            // merged later by groupThreadId and resolveContacts.
            val others = memberEmails.map { it.lowercase(Locale.US).trim() }.filter { it != selfEmail && it.isNotBlank() }
            val trimmedSubject = subject.trim()
            val groupId = groupThreadId(others + selfEmail, trimmedSubject)

            // Creating a group with the same members and subject reopens the existing one.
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
                    title = trimmedSubject,
                    subject = trimmedSubject,
                    lastMessageDate = now,
                    lastMessagePreview = "Group created",
                    accountId = accountId,
                )
            )

            // Contacts for all members, the account included, are resolved in one batch before
            // participants are added.
            val contacts = resolveContacts(others + selfEmail, account, now)
            (others + selfEmail).forEach { rawEmail ->
                val email = normalizeEmail(rawEmail) ?: rawEmail
                // Duplicate addresses are harmless here, since resolveParticipant returns false
                // for a contact already in the conversation.
                contacts[email]?.let { resolveParticipant(conversationId, it, now) }
            }

            // The system message's Message-ID embeds the conversation id, so each group gets its
            // own local id; its status is DELIVERED, so it never enters the outbox.
            val systemMessage = MessageEntity(
                id = UUID.randomUUID(),
                emailMessageId = "local-group-created-$conversationId",
                type = MessageType.SYSTEM,
                body = "Group created",
                conversationId = conversationId,
                senderEmail = selfEmail,
                timestamp = now,
                locallyPersistedAt = now,
                status = MessageStatus.DELIVERED,
                isOutgoing = true,
                accountId = accountId,
            )
            database.messageDao().upsert(systemMessage)

            CreateGroupResult.OpenConversation(conversationId)
        }
    }

    override suspend fun isBaselineSyncComplete(accountId: UUID): Boolean {
        val account = getAccount(accountId) ?: return false
        // IMAP and EWS checkpoints both record when the initial sync started and completed; an
        // account without sync state yields two nulls.
        val (startedAt, completedAt) = when (val sync = account.syncState) {
            is AccountSyncState.Imap ->
                sync.checkpoint.initialSyncStartedAt to sync.checkpoint.initialSyncCompletedAt
            is AccountSyncState.Ews ->
                sync.checkpoint.initialSyncStartedAt to sync.checkpoint.initialSyncCompletedAt
            null -> null to null
        }
        // For example, a completed time means true, a start without completion means a sync is
        // still running and gives false, and neither recorded falls through to the last-sync check
        // below.
        if (completedAt != null) return true
        if (startedAt != null) return false
        // No initial sync recorded in the checkpoint: fall back to the last sync date.
        return account.lastSyncDate != null && account.syncState != null
    }

    // =========================================================================
    // Account Operations
    // =========================================================================

    suspend fun getImapCheckpoint(accountId: UUID): SyncCheckpoint? {
        // Returns null both for an unknown account and for an account whose sync state is EWS or
        // absent.
        val account = getAccount(accountId) ?: return null
        val imapState = account.syncState as? AccountSyncState.Imap
        return imapState?.checkpoint
    }

    suspend fun setImapCheckpoint(accountId: UUID, checkpoint: SyncCheckpoint) {
        // The account's whole sync state is replaced with the IMAP variant, and the account's last
        // sync date is copied from the checkpoint.
        database.accountDao().updateSyncState(
            accountId = accountId,
            syncState = AccountSyncState.Imap(checkpoint),
            lastSyncDate = checkpoint.lastSyncDate
        )
    }

    suspend fun getEwsCheckpoint(accountId: UUID): EWSSyncCheckpoint? {
        // Returns null both for an unknown account and for an account whose sync state is IMAP or
        // absent.
        val account = getAccount(accountId) ?: return null
        val ewsState = account.syncState as? AccountSyncState.Ews
        return ewsState?.checkpoint
    }

    suspend fun setEwsCheckpoint(accountId: UUID, checkpoint: EWSSyncCheckpoint) {
        // Replaces the sync state with the EWS variant and copies the checkpoint's last sync date
        // onto the account.
        database.accountDao().updateSyncState(
            accountId = accountId,
            syncState = AccountSyncState.Ews(checkpoint),
            lastSyncDate = checkpoint.lastSyncDate
        )
    }

    private suspend fun recipientEmailsForConversation(
        conversationId: UUID,
        accountEmail: String
    ): List<String> {
        val accountEmailLower = accountEmail.lowercase(Locale.US)
        val participants = database.participantDao().getByConversation(conversationId)
        // A conversation without participants needs no contact query.
        if (participants.isEmpty()) return emptyList()
        val contactIds = participants.map { it.contactId }.distinct()
        // Participants whose contact row is missing simply drop out; the result's order follows
        // the rows getByIds returns.
        val contacts = database.contactDao().getByIds(contactIds)
        return contacts
            .mapNotNull { normalizeEmail(it.emailAddress) }
            .filter { !it.equals(accountEmailLower, ignoreCase = true) }
            .distinct()
    }

    // =========================================================================
    // Message Operations
    // =========================================================================

    suspend fun updateMessageStatus(messageId: UUID, status: MessageStatus, emailMessageId: String? = null) {
        // An unknown message id is ignored without error.
        val current = database.messageDao().getById(messageId) ?: return
        // The given id is trimmed, and a blank one keeps the current value: " <x@y> " becomes
        // <x@y>, while "  " leaves the stored id untouched.
        val normalizedMessageId = emailMessageId?.trim()?.ifEmpty { null } ?: current.emailMessageId
        val updated = current.copy(
            emailMessageId = normalizedMessageId,
            status = status
        )
        database.messageDao().upsert(updated)
        // Only SENT touches the conversation; other statuses change the message row alone.
        if (status == MessageStatus.SENT) {
            val conversationId = updated.conversationId ?: return
            val conversation = database.conversationDao().getById(conversationId) ?: return
            val lastDate = conversation.lastMessageDate
            // The same not-older rule as elsewhere applies; the unread count is left alone.
            if (lastDate == null || updated.timestamp >= lastDate) {
                val preview = updated.previewText ?: updated.body?.take(PREVIEW_CHARACTER_LIMIT)
                val updatedConversation = conversation.copy(
                    lastMessageDate = updated.timestamp,
                    lastMessagePreview = preview
                )

                database.conversationDao().upsert(updatedConversation)
            }
        }
    }

    suspend fun persistInboundMetadata(records: List<MessageFetchResult>, accountId: UUID): SyncPersistResult {
        // An empty batch returns zero counts without opening a transaction.
        if (records.isEmpty()) {
            return SyncPersistResult(persistedCount = 0, skippedCount = 0)
        }
        return database.withTransaction {
            // A missing account throws inside the transaction, so nothing from the batch is
            // stored.
            val account = database.accountDao().getAccountById(accountId) ?: throw IllegalStateException("Account $accountId not found.")
            val identitiesByRecord = records.associateWith { it.messageIdentity() }
            // Identities that were deleted locally are looked up once for the whole batch and
            // skipped below.
            val suppressedIdentities = suppressedIdentities(accountId, identitiesByRecord.values.toList())
            val preExisting = buildSet {
                val candidateIdentities = records.map { identitiesByRecord.getValue(it) }.filterNot { it in suppressedIdentities }
                if (candidateIdentities.isNotEmpty()) {
                    // Identities are queried in groups of at most 900 values per query; 2000
                    // identities, for example, take three queries of 900, 900 and 200.
                    candidateIdentities.chunked(900).forEach { chunk ->
                        addAll(database.messageDao().getExistingEmailMessageIds(account.id, chunk))
                    }
                }
            }
            // Suppressed and already stored identities together tell the group preload which
            // records to ignore.
            val alreadyPresent = suppressedIdentities + preExisting
            // Group candidates for the whole batch are loaded once here, then matched and extended
            // per record.
            val gcCache = preloadGroupCandidates(records, account, alreadyPresent, identitiesByRecord)
            var insertedCount = 0
            var skippedCount = 0
            var changed = false
            records.forEach { record ->
                val emailMessageId = identitiesByRecord.getValue(record)
                // Each skipped record counts once, whether it was tombstoned or already stored.
                if (emailMessageId in suppressedIdentities || emailMessageId in preExisting) {
                    skippedCount += 1
                    return@forEach
                }
                // Records are stored in batch order, so a conversation created by an earlier
                // record can be found by a later one.
                val didChange = persistSingleMetadataRecord(record, emailMessageId, account, gcCache)
                changed = changed || didChange
                insertedCount += 1
            }
            // The stored identities are recomputed with the same test as the loop, so both lists
            // agree.
            val insertedIds = records.mapNotNull { record ->
                val emailMessageId = identitiesByRecord.getValue(record)
                if (emailMessageId in suppressedIdentities || emailMessageId in preExisting) null else emailMessageId
            }
            // Reply references are resolved only after every record of the batch is stored, again
            // in groups of at most 900 identities.
            insertedIds.chunked(900).forEach { chunk ->
                database.messageDao().resolveReplyReferencesBatch(account.id, chunk)
            }
            SyncPersistResult(persistedCount = insertedCount, skippedCount = skippedCount, didChangeGroupIdentity = changed)
        }
    }

    suspend fun reidentifyGroups(
        accountId: UUID,
        similarityThreshold: Double = ParticipantSimilarity.DEFAULT_THRESHOLD
    ): GroupReidentificationSummary =
        groupReidentifier.reidentifyGroups(accountId = accountId, similarityThreshold = similarityThreshold)

    suspend fun hydrateMessageBodies(
        records: List<HydratedMessageRecord>,
        accountId: UUID,
        bodyCleaner: BodyCleaner
    ): Int {
        // An empty batch returns zero without cleaning or opening a transaction.
        if (records.isEmpty()) return 0
        // One cleaned body per record, in the same order as records
        val cleanedBodies = withContext(Dispatchers.Default) {
            // Cleaning runs on the Default dispatcher before the transaction opens, so the
            // CPU-bound work does not keep the database transaction open.
            CleanedBodiesCollector(records, this@DataCoordinator, bodyCleaner)()
        }
        return database.withTransaction {
            // The extension of the same name (cleaned bodies second) writes the bodies and
            // previews. It counts the records whose message is stored; the others are skipped.
            hydrateMessageBodies(records, cleanedBodies, accountId)
        }
    }


    suspend fun reserveNotificationPayloads(
        accountId: UUID,
        since: Instant,
        limit: Int
    ): List<NotificationPayload> {
        // Reading candidates and reserving them in one transaction keeps a message's reservation
        // and its payload together.
        return database.withTransaction {
            val payloads = mutableListOf<NotificationPayload>()

            val candidates = database.messageDao().getNotificationCandidates(
                accountId = accountId,
                since = since,
                limit = limit
            )

            candidates.forEach { message ->
                val conversationId = message.conversationId ?: return@forEach
                val conversation = database.conversationDao().getById(conversationId) ?: return@forEach

                // Only messages whose delivery could be reserved become payloads.
                val reserved = database.messageDao().reserveNotificationDelivery(
                    messageId = message.id,
                    accountId = accountId
                )
                // -1 means the row already existed (INSERT OR IGNORE), so this call made no
                // reservation and no payload is built for that message.
                if (reserved == -1L) {
                    return@forEach
                }

                payloads += NotificationPayload(
                    accountId = accountId,
                    messageId = message.id,
                    conversationId = conversation.id,
                    conversationType = conversation.type,
                    senderEmail = message.senderEmail,
                    body = message.body ?: message.previewText,
                    conversationTitle = conversation.title ?: conversation.subject ?: "",
                    isMuted = conversation.isMuted
                )
            }

            payloads
        }
    }

    /**
     * Returns IMAP hydration targets for notification candidates that have an email message id,
     * an IMAP remote reference and at least one text part to fetch.
     */
    suspend fun getNotificationHydrationTargets(
        accountId: UUID,
        since: Instant,
        limit: Int
    ): List<NotificationHydrationTarget> {
        // Runs without a transaction, since it only reads rows.
        val candidates = database.messageDao().getUnhydratedNotificationCandidates(
            accountId = accountId,
            since = since,
            limit = limit
        )
        return candidates.mapNotNull { msg ->
            val emailId = msg.emailMessageId ?: return@mapNotNull null
            val ref = msg.remoteMessageReference as? RemoteMessageReference.Imap ?: return@mapNotNull null
            val descriptor = msg.bodyHydrationDescriptor as? BodyHydrationDescriptor.Imap ?: return@mapNotNull null
            // A descriptor with no text parts has nothing to fetch, so that message is left out
            // quietly, like those lacking a Message-ID or an IMAP reference.
            if (descriptor.textParts.isEmpty()) return@mapNotNull null
            NotificationHydrationTarget(
                emailMessageId = emailId,
                uid = ref.uid,
                mailbox = ref.mailbox,
                textParts = descriptor.textParts
            )
        }
    }

    suspend fun finalizeNotificationDeliveries(
        accountId: UUID,
        postedMessageIds: List<UUID>,
        suppressedMessageIds: List<UUID>,
        retryableFailureMessageIds: List<UUID>
    ) {
        // Wrapping the outcome lists in one transaction means posted, suppressed and retryable
        // results are recorded together or not at all.
        database.withTransaction {
            // The extension of the same name (posted ids first) holds the transaction body.
            finalizeNotificationDeliveries(
                postedMessageIds,
                accountId,
                suppressedMessageIds,
                retryableFailureMessageIds
            )
        }

    }

    // Stores one fetched message with its attachments and updates its conversation.
    // Returns true if a group conversation was created or gained participants.
    private suspend fun persistSingleMetadataRecord(record: MessageFetchResult, identity: String, account: AccountEntity, candidateCache: GroupCandidateCache): Boolean {
        // Records without a mailbox are treated as INBOX, matching the fallback in
        // messageIdentity.
        val mailbox = record.mailboxName ?: "INBOX"
        // A missing server date becomes the current time, which affects both ordering and the
        // conversation's last date.
        val timestamp = record.internalDate ?: Instant.now()
        // A record with no sender is attributed to the account, so the comparison below marks it
        // as outgoing.
        val sender = normalizeEmail(record.senderEmail) ?: account.emailAddress.lowercase(Locale.US)
        val recipients = record.recipientEmails.mapNotNull { normalizeEmail(it) }.filter(String::isNotBlank).distinct()
        // Participants always include the sender and the account's own address in addition to the
        // recipients.
        val participants = participantEmails(record, account)
        val outgoing = sender.equals(account.emailAddress, ignoreCase = true)
        // The IMAP \Seen flag is matched ignoring case; its absence makes an incoming message
        // unread.
        val seen = record.flags.any { it.equals("\\Seen", ignoreCase = true) }
        val status = importedMessageStatus(outgoing, seen)
        val type = conversationType(record, participants)
        val groupId = groupId(record, account, sender, participants, type)
        val channel = resolveChannelIfNeeded(record, account, sender, participants)
        // The reference identities come from In-Reply-To and References, and are used when the
        // group id itself finds no conversation.
        val resolvedConversation = resolveConversation(account, groupId, type, record.subject, channel, sender, participants, referenceIdentities(record), candidateCache, timestamp)
        val conversation = resolvedConversation.conversation
        var groupCreated = resolvedConversation.didCreateGroup
        // The account's own address is among the participants, so the account is added as a
        // participant too.
        val contactIds = resolveContacts(participants, account, timestamp)
        for (participantEmail in participants) {
            val contactId = contactIds[normalizeEmail(participantEmail) ?: participantEmail] ?: continue
            val added = resolveParticipant(conversation.id, contactId, timestamp)
            // A group also counts as changed when an existing group gains a new participant, not
            // only when it is newly created.
            if (added && type == ConversationType.GROUP) groupCreated = true
        }
        // Widening the cached candidate lets later records of the same batch match against the
        // larger participant set.
        if (groupCreated && type == ConversationType.GROUP) candidateCache.widen(conversation.id, participants.mapNotNull { normalizeEmail(it) }.toSet())
        val preview = previewText(record, sender)
        val storedDescriptors = record.bodyStructureAnalysis.textParts.map { it.toStoredDescriptor() }
        // A descriptor supplied by the record wins; otherwise an IMAP descriptor is built from the
        // analysed text parts.
        val descriptor = record.bodyHydrationDescriptor ?: BodyHydrationDescriptor.Imap(storedDescriptors)
        // With no supplied descriptor and no text parts there is nothing to fetch, so the message
        // is marked FULL at once.
        val hydrationState = if (record.bodyHydrationDescriptor != null || storedDescriptors.isNotEmpty()) BodyHydrationState.NOT_HYDRATED else BodyHydrationState.FULL
        // The reply target is looked up by its email Message-ID among the account's stored
        // messages.
        val replyTarget = record.emailChatReplyTo?.let { database.messageDao().getByEmailMessageId(account.id, it) }
        // When the target is not stored yet, its Message-ID is kept as text so pendingOutboxItems
        // and later reply resolution can still use it.
        val stored = MessageEntity(
            emailMessageId = identity,
            replyToMessageId = replyTarget?.id,
            replyToEmailMessageId = if (replyTarget == null) record.emailChatReplyTo else null,
            type = if (record.bodyStructureAnalysis.attachments.isEmpty()) MessageType.TEXT else MessageType.MEDIA,
            previewText = preview,
            bodyHydrationState = hydrationState,
            bodyHydrationDescriptor = descriptor,
            remoteMessageReference = record.remoteMessageReference ?: RemoteMessageReference.Imap(uid = record.uid, mailbox = mailbox),
            timestamp = timestamp,
            status = status,
            isOutgoing = outgoing,
            senderEmail = sender,
            recipientEmails = recipients,
            locallyPersistedAt = Instant.now(),
            accountId = account.id,
            conversationId = conversation.id,
        )
        // The message is written before its attachments, which point at its id, and before the
        // conversation summary update.
        database.messageDao().upsert(stored)
        persistAttachmentMetadata(record, stored, conversation.id, mailbox)
        // Only incoming unseen messages raise the unread count; outgoing or seen ones leave it as
        // it is.
        updateConversationAfterMessage(conversation, timestamp, preview, !outgoing && !seen)
        return groupCreated
    }

    private suspend fun persistAttachmentMetadata(
        record: MessageFetchResult,
        message: MessageEntity,
        conversationId: java.util.UUID,
        mailbox: String
    ) {
        val analysis = record.bodyStructureAnalysis
        // An empty attachment list still reaches the upsert below as an empty list.
        val attachments = analysis.attachments.map {
            // Inbound attachments start as not downloaded; without a supplied reference, an IMAP
            // one is built from uid, mailbox and MIME part path.
            AttachmentEntity(
                type = attachmentTypeFromMimeType(it.mimeType),
                fileName = it.filename,
                mimeType = it.mimeType,
                fileSize = it.size,
                isDownloaded = false,
                messageId = message.id,
                conversationId = conversationId,
                messageTimestamp = message.timestamp,
                remoteAttachmentReference = it.remoteAttachmentReference ?: RemoteAttachmentReference.Imap(
                    uid = record.uid,
                    mailbox = mailbox,
                    partPath = it.pathString,
                    encoding = it.encoding
                )
            )
        }
        database.attachmentDao().upsert(attachments)
    }

    private suspend fun suppressedIdentities(
        accountId: java.util.UUID,
        identities: List<String>
    ): Set<String> {
        // Duplicates are merged and an empty list skips the tombstone query altogether.
        val distinctIdentities = identities.distinct()
        if (distinctIdentities.isEmpty()) {
            return emptySet()
        }
        return database.deletedMessageTombstoneDao().suppressedMessageIdentities(
            accountId = accountId,
            messageIdentities = distinctIdentities
        ).toSet()
    }

    private suspend fun resolveChannelIfNeeded(
        record: MessageFetchResult,
        account: AccountEntity,
        senderEmail: String,
        participantEmails: List<String>
    ): ChannelEntity? {
        // Only records carrying a channel id create or find a channel.
        val channelId = record.emailChatChannelId ?: return null
        val existing = database.channelDao().getById(channelId)
        // A known channel is returned unchanged; the record's name, description and flags do not
        // update it.
        if (existing != null) {
            return existing
        }

        // A new channel takes the sender as admin, is private unless the record says otherwise,
        // and starts with every participant as a subscriber.
        val channel = ChannelEntity(
            id = channelId,
            name = record.emailChatChannelName ?: record.subject ?: "Channel",
            channelDescription = record.emailChatChannelDescription,
            adminEmail = senderEmail,
            isAdmin = senderEmail.equals(account.emailAddress, ignoreCase = true),
            isPublic = record.emailChatChannelIsPublic ?: false,
            subscriberEmails = participantEmails
        )
        database.channelDao().upsert(channel)
        return channel
    }

    /**
     * Lookup goes from the exact group id, to a conversation already holding a referenced message,
     * to a similar thread group, and only then creates a new conversation.
     */
    private suspend fun resolveConversation(
        account: AccountEntity,
        groupId: String,
        type: ConversationType,
        subject: String?,
        channel: ChannelEntity?,
        senderEmail: String,
        participantEmails: List<String>,
        referenceIdentities: List<String>,
        cache: GroupCandidateCache,
        timestamp: Instant
    ): ResolvedConversation {
        val normalizedParticipants = participantEmails
            .mapNotNull(::normalizeEmail)
            .toSet()
        // The subject is normalized once so the similarity lookup and cache registration use the
        // same key.
        val normalizedThreadSubject = ThreadSubject.normalize(subject)
        database.conversationDao().getByGroupId(account.id, groupId)?.let {
            return ResolvedConversation(conversation = it, didCreateGroup = false)
        }
        // Channel messages never join a conversation through references, so they stay in their
        // channel:<id> conversation.
        if (type != ConversationType.CHANNEL) {
            resolveConversationFromReferences(
                referenceIdentities = referenceIdentities,
                type = type,
                accountId = account.id
            )?.let {
                return ResolvedConversation(conversation = it, didCreateGroup = false)
            }
        }
        // Similarity matching applies only to GROUP conversations keyed by thread: ids, and needs
        // at least one normalized participant.
        if (
            type == ConversationType.GROUP &&
            groupId.startsWith("thread:") &&
            normalizedParticipants.isNotEmpty()
        ) {
            resolveSimilarThreadConversation(
                normalizedSubject = normalizedThreadSubject,
                participantEmails = normalizedParticipants,
                cache = cache
            )?.let {
                return ResolvedConversation(conversation = it, didCreateGroup = false)
            }
        }

        val name = when (type) {
            // A DM is named after the first participant other than the account, or after the
            // sender when none is found.
            ConversationType.DM -> participantEmails.firstOrNull { !it.equals(account.emailAddress, ignoreCase = true) } ?: senderEmail
            ConversationType.GROUP -> subject?.takeIf { it.isNotBlank() }
                ?: participantEmails.filter { !it.equals(account.emailAddress, ignoreCase = true) }.take(3).joinToString(", ").ifBlank { "Group" }
            ConversationType.CHANNEL -> channel?.name ?: subject ?: "Channel"
            ConversationType.EMAIL_THREAD -> subject ?: "Email Thread"
        }

        val entity = ConversationEntity(
            groupId = groupId,
            type = type,
            title = name,
            subject = subject,
            lastMessageDate = timestamp,
            accountId = account.id,
            channelId = channel?.id
        )
        // The new conversation's last date is the message timestamp; its preview and unread count
        // are set by updateConversationAfterMessage afterwards.
        database.conversationDao().upsert(entity)
        if (type == ConversationType.GROUP && groupId.startsWith("thread:")) {
            // Registering the new group makes it a candidate for later records of the same batch.
            cache.register(entity, normalizedThreadSubject, normalizedParticipants)
        }
        // Only a newly created GROUP conversation reports didCreateGroup = true; new DM, CHANNEL
        // and EMAIL_THREAD conversations report false.
        return ResolvedConversation(conversation = entity, didCreateGroup = type == ConversationType.GROUP)
    }

    private suspend fun resolveConversationFromReferences(
        referenceIdentities: List<String>,
        type: ConversationType,
        accountId: java.util.UUID
    ): ConversationEntity? {
        if (referenceIdentities.isEmpty()) {
            return null
        }
        // Each reference is tried with and without angle brackets, so stored ids match however the
        // header wrote them.
        val candidates = referenceIdentities
            .flatMap(::messageIdentityCandidates)
            .distinct()
        if (candidates.isEmpty()) {
            return null
        }
        // All candidates are looked up in one query; if two stored messages share an id, the later
        // one in the result replaces the earlier in the map.
        val messagesByIdentity = database.messageDao()
            .getByEmailMessageIds(accountId, candidates)
            .mapNotNull { message -> message.emailMessageId?.let { it to message } }
            .toMap()
        // Candidates are tried in order, In-Reply-To first, then References from newest to oldest,
        // and the first whose conversation has the same type wins; a DM match is skipped for a
        // GROUP record.
        candidates.forEach { identity ->
            val message = messagesByIdentity[identity] ?: return@forEach
            val conversation = message.conversationId?.let { conversationId ->
                database.conversationDao().getById(conversationId)
            } ?: return@forEach
            if (conversation.type == type) {
                return conversation
            }
        }
        return null
    }

    // Prefetches the group conversations whose normalized subject matches a group
    // message of the batch, using two queries for the whole batch.
    private suspend fun preloadGroupCandidates(
        records: List<MessageFetchResult>,
        account: AccountEntity,
        skipIdentities: Set<String>,
        identitiesByRecord: Map<MessageFetchResult, String?>
    ): GroupCandidateCache {
        // The account address is normalized the same way as the contact addresses below so the
        // sets compare cleanly.
        val accountEmail = account.emailAddress.trim().lowercase(Locale.US)
        val subjects = linkedSetOf<String>()
        records.forEach { record ->
            val identity = identitiesByRecord[record]
            // Records already stored or tombstoned do not add subjects, since they will not be
            // persisted.
            if (identity in skipIdentities) return@forEach
            val participants = participantEmails(record, account)
            if (conversationType(record, participants) == ConversationType.GROUP) {
                subjects.add(ThreadSubject.normalize(record.subject))
            }
        }
        // A batch without group messages needs no candidate queries at all.
        if (subjects.isEmpty()) return GroupCandidateCache.EMPTY

        // The account's other participants' contacts are fetched per account (not per
        // record) and grouped by conversation afterwards.
        val otherContacts = database.participantDao()
            .getOtherParticipantContactsForAccount(account.id)
        // Addresses are trimmed and lower-cased so they compare with the normalized participant
        // sets of incoming records.
        val contactsByConversation = otherContacts
            .groupBy({ it.conversationId }, { it.emailAddress.trim().lowercase(Locale.US) })

        val candidatesBySubject = mutableMapOf<String, MutableList<GroupCandidate>>()
        database.conversationDao()
            .getAllByType(account.id, ConversationType.GROUP)
            .forEach { conversation ->
                if (!conversation.groupId.startsWith("thread:")) {
                    return@forEach
                }
                // The subject key falls back to the title when a conversation has no subject.
                val subjectKey = ThreadSubject.normalize(conversation.subject ?: conversation.title)
                if (subjectKey !in subjects) return@forEach
                // The account's own address is added because participantEmails always includes it,
                // so the candidate set and an incoming set are built alike.
                val emails = (contactsByConversation[conversation.id].orEmpty() + accountEmail)
                    .filter { it.isNotEmpty() }
                    .toSet()
                candidatesBySubject.getOrPut(subjectKey) { mutableListOf() }
                    .add(GroupCandidate(conversation, emails))
            }
        return GroupCandidateCache(candidatesBySubject)
    }

    private fun resolveSimilarThreadConversation(
        normalizedSubject: String,
        participantEmails: Set<String>,
        cache: GroupCandidateCache
    ): ConversationEntity? {
        val candidates = cache.candidates(normalizedSubject)
        // No candidate for the subject means no similarity scoring at all.
        if (candidates.isEmpty()) return null
        // Candidates at or above the default threshold are ranked by similarity, then by most
        // recent activity, then by id, so ties resolve the same way every time.
        return candidates
            .map { candidate ->
                candidate to ParticipantSimilarity.overlapCoefficient(
                    participantEmails,
                    candidate.participantEmails
                )
            }
            .filter { (_, similarity) ->
                similarity >= ParticipantSimilarity.DEFAULT_THRESHOLD
            }
            .sortedWith(
                compareByDescending<Pair<GroupCandidate, Double>> { (_, similarity) -> similarity }
                    .thenByDescending { (candidate, _) ->
                        candidate.conversation.lastMessageDate ?: candidate.conversation.updatedAt
                    }
                    .thenBy { (candidate, _) -> candidate.conversation.id }
            )
            .firstOrNull()
            ?.first
            ?.conversation
    }

    private fun referenceIdentities(record: MessageFetchResult): List<String> {
        // In-Reply-To tokens come first, then References in reverse, and the linked set keeps each
        // id at its first position; In-Reply-To <c> with References <a> <b> <c> gives [<c>, <b>,
        // <a>].
        return linkedSetOf<String>().apply {
            addAll(messageIdentityTokens(record.inReplyTo))
            addAll(messageIdentityTokens(record.references).asReversed())
        }.toList()
    }

    private fun messageIdentityTokens(headerValue: String?): List<String> {
        if (headerValue.isNullOrBlank()) return emptyList()
        // Tokens are split on runs of whitespace and commas, so "<a>,<b>  <c>" gives [<a>, <b>,
        // <c>].
        return headerValue
            .split(Regex("[\\s,]+"))
            .filter { it.isNotEmpty() }
    }

    private fun messageIdentityCandidates(identity: String): List<String> {
        val trimmed = identity.trim()
        if (trimmed.isEmpty()) return emptyList()
        // Only ids longer than two characters and wrapped in angle brackets are unwrapped; <a@b>
        // gives [<a@b>, a@b] and a@b gives [a@b, <a@b>].
        val bare = if (
            trimmed.length > 2 &&
            trimmed.startsWith("<") &&
            trimmed.endsWith(">")
        ) {
            trimmed.substring(1, trimmed.length - 1)
        } else {
            trimmed
        }
        return listOf(trimmed, bare, "<$bare>")
            .filter { it.isNotEmpty() }
            .distinct()
    }

    private suspend fun resolveContacts(
        emails: List<String>,
        account: AccountEntity,
        timestamp: Instant
    ): Map<String, UUID> {
        // Addresses that do not normalize, such as blanks, are kept as given so the caller's key
        // still resolves.
        val normalized = emails.map { email -> normalizeEmail(email) ?: email }.distinct()
        if (normalized.isEmpty()) return emptyMap()

        // Existing contacts are matched by exact stored address in one query for the whole list.
        val existingContacts = database.contactDao().getByEmails(normalized)
        val existingByEmail = existingContacts.associateBy { it.emailAddress }
        // Missing addresses get new contact rows in one batch write.
        val newContacts = normalized
            .filter { email -> !existingByEmail.containsKey(email) }
            .map { email -> ContactEntity(emailAddress = email) }
        if (newContacts.isNotEmpty()) {
            database.contactDao().upsertAll(newContacts)
        }

        val contacts = existingContacts + newContacts
        val contactsByEmail = contacts.associateBy { it.emailAddress }
        val contactIds = contacts.map { it.id }
        // Links between the account and the contacts are fetched in one query so new links can be
        // told apart from existing ones.
        val existingLinks = database.accountContactDao().getForContacts(account.id, contactIds)
        val existingLinkIds = existingLinks.map { it.contactId }.toSet()
        // New links start with the message timestamp as their last interaction.
        val newLinks = contacts
            .filter { it.id !in existingLinkIds }
            .map { contact ->
                AccountContactEntity(
                    accountId = account.id,
                    contactId = contact.id,
                    lastInteractedAt = timestamp
                )
            }
        if (newLinks.isNotEmpty()) {
            database.accountContactDao().upsertAll(newLinks)
        }

        // Existing links have their last interaction set to this timestamp even when the stored
        // one is later.
        if (existingLinks.isNotEmpty()) {
            database.accountContactDao().updateLastInteractedAtForContacts(
                accountId = account.id,
                contactIds = existingLinks.map { it.contactId },
                lastInteractedAt = timestamp
            )
        }

        // The result maps each stored address to its contact id, which callers look up by
        // normalized address.
        return contactsByEmail.mapValues { entry -> entry.value.id }
    }

    private suspend fun resolveContact(email: String, account: AccountEntity, timestamp: Instant): ContactEntity {
        val resolved = resolveContacts(listOf(email), account, timestamp)
        // Resolution always yields an id for the address passed in, so error() here guards a
        // broken invariant rather than a normal case.
        val contactId = resolved[normalizeEmail(email) ?: email] ?: error("Contact not resolved")
        return database.contactDao().getById(contactId) ?: error("Contact not found after resolution")
    }

    // Returns true when the contact is newly added as a member, false when already a participant.
    private suspend fun resolveParticipant(conversationId: UUID, contactId: UUID, timestamp: Instant): Boolean {
        // An existing participant keeps its role; new ones are always added as MEMBER.
        if (database.participantDao().get(conversationId, contactId) != null) {
            return false
        }
        database.participantDao().upsert(
            ParticipantEntity(
                role = ParticipantRole.MEMBER,
                joinedAt = timestamp,
                conversationId = conversationId,
                contactId = contactId
            )
        )
        return true
    }

    private suspend fun updateConversationAfterMessage(
        conversation: ConversationEntity,
        timestamp: Instant,
        preview: String,
        shouldIncrementUnread: Boolean
    ) {
        val lastMessageDate = conversation.lastMessageDate
        // Only a message that is not older than the current last one replaces date and preview.
        val isNewer = lastMessageDate == null || timestamp >= lastMessageDate
        val updated = conversation.copy(
            lastMessageDate = if (isNewer) timestamp else lastMessageDate,
            lastMessagePreview = if (isNewer) preview else conversation.lastMessagePreview,
            unreadCount = conversation.unreadCount + if (shouldIncrementUnread) 1 else 0
        )
        database.conversationDao().upsert(updated)
    }

    private fun participantEmails(record: MessageFetchResult, account: AccountEntity): List<String> {
        val sender = normalizeEmail(record.senderEmail) ?: account.emailAddress.lowercase(Locale.US)
        return (listOf(sender, account.emailAddress.lowercase(Locale.US)) + record.recipientEmails)
            .mapNotNull { normalizeEmail(it) }
            .distinct()
    }

    private fun conversationType(record: MessageFetchResult, participantEmails: List<String>): ConversationType {
        if (record.emailChatChannelId != null) {
            return ConversationType.CHANNEL
        }
        if (record.emailChatType?.contains("channel", ignoreCase = true) == true) {
            return ConversationType.CHANNEL
        }
        // Exactly two addresses make a DM; a message from the account to itself has one address
        // and becomes a GROUP, as do three or more.
        return if (participantEmails.size == 2) ConversationType.DM else ConversationType.GROUP
    }

    private fun groupId(
        record: MessageFetchResult,
        account: AccountEntity,
        senderEmail: String,
        participantEmails: List<String>,
        type: ConversationType
    ): String {
        // A channel id decides the group id before any participant logic runs.
        record.emailChatChannelId?.let { return "channel:$it" }
        val normalized = participantEmails.mapNotNull { normalizeEmail(it) }.distinct()
        if (type == ConversationType.DM) {
            val other = normalized.firstOrNull { !it.equals(account.emailAddress, ignoreCase = true) } ?: senderEmail
            return dmGroupId(account.emailAddress, other)
        }
        // Group ids combine all participants with the normalized subject, so the same people under
        // a different subject form a separate group.
        if (normalized.isNotEmpty()) {
            return groupThreadId(normalized, record.subject)
        }
        // The message-identity form is used only when no participant address normalizes.
        return "msgid:" + record.messageIdentity()
    }

    private fun groupThreadId(participantEmails: Collection<String>, subject: String?): String {
        // Sorting makes the id independent of header order; for a@x and b@x with subject S it is
        // thread:a@x:b@x: followed by the normalized S.
        val members = participantEmails.mapNotNull { normalizeEmail(it) }.distinct().sorted()
        return "thread:" + members.joinToString(":") + ":" + ThreadSubject.normalize(subject)
    }

    // Order-independent id for a direct conversation between two addresses.
    private fun dmGroupId(a: String, b: String): String {
        return "dm:" + listOf(a.lowercase(Locale.US), b.lowercase(Locale.US)).sorted().joinToString("|")
    }

    /**
     * Outgoing wins over read: an outgoing message is SENT even when it also carries \Seen.
     */
    private fun importedMessageStatus(isOutgoing: Boolean, isRead: Boolean): MessageStatus = when {
        isOutgoing -> MessageStatus.SENT
        isRead -> MessageStatus.READ
        else -> MessageStatus.DELIVERED
    }

    private fun previewText(record: MessageFetchResult, senderEmail: String): String {
        // A blank subject falls back to naming the sender.
        return record.subject?.takeIf { it.isNotBlank() } ?: "Message from $senderEmail"
    }

    internal fun MessageFetchResult.messageIdentity(): String {
        // Without a Message-ID, the mailbox and uid stand in, for example INBOX:42 for uid 42 with
        // no mailbox.
        return messageId?.trim()?.takeIf { it.isNotEmpty() } ?: "${mailboxName ?: "INBOX"}:$uid"
    }

    // Prefers the plain-text body and falls back to the HTML body.
    internal fun cleanMessageBody(parsedMessage: ParsedMessage, bodyCleaner: BodyCleaner): String? {
        // The Boolean tells the cleaner whether it receives HTML, false for plain text and true
        // for the HTML body; a message with neither yields null.
        parsedMessage.textBody?.takeIf { it.isNotBlank() }?.let { return bodyCleaner.clean(it, false) }
        parsedMessage.htmlBody?.takeIf { it.isNotBlank() }?.let { return bodyCleaner.clean(it, true) }
        return null
    }

    private fun TextPartInfo.toStoredDescriptor(): StoredTextPartDescriptor {
        // Arguments are passed by position, so their order must match the descriptor's
        // constructor.
        return StoredTextPartDescriptor(
            pathString,
            subtype,
            encoding,
            charset,
            isInMultipartAlternative,
            disposition,
            hasFilename
        )
    }

    private fun attachmentTypeFromMimeType(mimeType: String): AttachmentType {
        // The prefix check ignores case, so IMAGE/PNG maps to IMAGE and anything unknown becomes
        // FILE.
        val lower = mimeType.lowercase(Locale.US)
        return when {
            lower.startsWith("image/") -> AttachmentType.IMAGE
            lower.startsWith("audio/") -> AttachmentType.AUDIO
            lower.startsWith("video/") -> AttachmentType.VIDEO
            else -> AttachmentType.FILE
        }
    }

    private fun normalizeEmail(email: String?): String? {
        return email?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
    }

    override fun observeConversation(conversationId: UUID): Flow<ConversationEntity?> {
        // Emits null once the conversation row is deleted.
        return database.conversationDao().observeById(conversationId)
    }

    override suspend fun participantsWithContacts(conversationId: UUID): List<ParticipantWithContact> {
        return database.participantDao().getParticipantsWithContacts(conversationId)
    }

    // Returns the first participant contact that is not the conversation's own account.
    override suspend fun otherContactForDm(conversationId: UUID): ContactEntity? {
        // A missing conversation yields null.
        val conversation = database.conversationDao().getById(conversationId) ?: return null
        val accountEmail = conversation.accountId
            ?.let { database.accountDao().getAccountById(it) }
            ?.emailAddress
            ?.lowercase(Locale.US)
        val contactIds = database.participantDao().getByConversation(conversationId).map { it.contactId }
        // With no resolvable account address, the first contact is returned as is, in the order
        // getByIds gives.
        return database.contactDao().getByIds(contactIds).firstOrNull { contact ->
            accountEmail == null || !contact.emailAddress.equals(accountEmail, ignoreCase = true)
        }
    }

    override suspend fun isContactBlocked(accountId: UUID, contactId: UUID): Boolean =
        database.accountContactDao().get(accountId, contactId)?.isBlocked ?: false

    override suspend fun setConversationMuted(conversationId: UUID, muted: Boolean) {
        database.conversationDao().updateMuted(conversationId, muted)
    }

    override suspend fun setContactBlocked(accountId: UUID, contactId: UUID, blocked: Boolean) {
        // A missing link is created with the block flag, so blocking works for contacts the
        // account never interacted with.
        val existing = database.accountContactDao().get(accountId, contactId)
        if (existing != null) {
            database.accountContactDao().upsert(existing.copy(isBlocked = blocked))
        } else {
            database.accountContactDao().upsert(
                AccountContactEntity(
                    accountId = accountId,
                    contactId = contactId,
                    isBlocked = blocked
                )
            )
        }
    }

    override suspend fun leaveConversation(conversationId: UUID) {
        // Leaving only archives the conversation; participants and messages stay.
        database.conversationDao().updateArchived(conversationId, true)
    }

    override suspend fun activeInviteLinkToken(conversationId: UUID): String? =
        database.inviteLinkDao().getActiveForConversation(conversationId)?.token

    override suspend fun generateInviteLinkToken(conversationId: UUID): String {
        // An active token is reused, so repeated calls return the same link.
        val existing = database.inviteLinkDao().getActiveForConversation(conversationId)
        if (existing != null) return existing.token
        // A random UUID without hyphens gives a 32-character hex token.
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
            // Attachments not tied to a message cannot become snapshots and are left out.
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
        if (trimmed.isBlank()) return emptyList()
        // A conversation id takes priority over a type filter; with neither, the whole account is
        // searched.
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
            val cid = message.conversationId ?: continue
            val conversation = database.conversationDao().getById(cid) ?: continue
            val body = message.body
            // Matches whose message has no stored body are left out, since the snippet is the
            // body.
            if (body != null) {
                results.add(
                    SearchResult(
                        id = message.id,
                        messageId = message.id,
                        conversationId = cid,
                        conversationTitle = conversation.title ?: conversation.subject ?: conversation.groupId,
                        conversationType = conversation.type,
                        snippet = body,
                        highlightRange = 0..0,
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

    private enum class EmailConversationSource {
        DIRECT,
        GROUP_STUB;
    }

    /**
     * Account and contact links stay, while tombstones go, so previously deleted messages can come
     * back on the next sync.
     */
    override suspend fun clearMessages(accountId: UUID) {
        // Clear only message-scoped cached data. Preserve account and contact state.
        database.withTransaction {
            // Dependent rows go before conversations, and all of it in one transaction.
            database.outboxDao().deleteAllForAccount(accountId)
            database.deletedMessageTombstoneDao().deleteAllForAccount(accountId)
            database.attachmentDao().deleteAllForAccount(accountId)
            database.messageDao().deleteAllForAccount(accountId)
            database.participantDao().deleteAllForAccount(accountId)
            database.inviteLinkDao().deleteAllForAccount(accountId)
            database.conversationOptOutDao().deleteAllForAccount(accountId)
            database.conversationDao().deleteAllForAccount(accountId)
        }
    }

    override suspend fun removeAccount(accountId: UUID) {
        // Delete database records. All rows belonging to the account are deleted
        // explicitly before removing the account row itself.
        database.withTransaction {
            // Every account-scoped table is cleared before the account row, inside one
            // transaction.
            database.outboxDao().deleteAllForAccount(accountId)
            database.deletedMessageTombstoneDao().deleteAllForAccount(accountId)
            database.attachmentDao().deleteAllForAccount(accountId)
            database.messageDao().deleteAllForAccount(accountId)
            database.participantDao().deleteAllForAccount(accountId)
            database.inviteLinkDao().deleteAllForAccount(accountId)
            database.accountContactDao().deleteAllForAccount(accountId)
            database.conversationOptOutDao().deleteAllForAccount(accountId)
            database.conversationDao().deleteAllForAccount(accountId)
            // The account row goes last, after every row that refers to it.
            database.accountDao().deleteAccount(accountId)
        }
        // Delete credentials
        credentialStore.deleteCredentials(accountId)
    }

    override suspend fun getMutedConversations(accountId: UUID): List<ConversationEntity> {
        return database.conversationDao().getMutedConversations(accountId)
    }

    override suspend fun getStorageUsage(accountId: UUID): SettingsStorageUsage = coroutineScope {
        // Both sizes are computed concurrently within the scope, and the result waits for both.
        val messageBytes = async { messageBytes(accountId) }
        val mediaBytes = async { mediaBytes() }

        SettingsStorageUsage(
            messageBytes = messageBytes.await(),
            mediaBytes = mediaBytes.await()
        )
    }

    override suspend fun clearMediaCache() {
        // Files are removed first, then every attachment's download state is cleared, so rows no
        // longer point at deleted files.
        mediaCacheManager.clearAllCachedMedia()
        database.attachmentDao().clearAllDownloadState()
    }

    /**
     * Keep the source message ID when converting an entity to the search summary shape.
     */
    private fun AttachmentEntity.toSummarySnapshot(messageId: UUID): AttachmentSummarySnapshot {
        // The message id is passed in separately because the entity's own field is nullable and
        // callers have already checked it.
        return AttachmentSummarySnapshot(
            id = id,
            type = type,
            fileName = fileName,
            mimeType = mimeType,
            fileSize = fileSize,
            isDownloaded = isDownloaded,
            localPath = localPath,
            thumbnailData = thumbnailData,
            messageId = messageId
        )
    }

    private companion object {
        const val THREAD_KEY_PREFIX = "thread:"
        /**
         * Caps stored previews at 100 characters, for example the first 100 of a 250-character
         * body.
         */
        const val PREVIEW_CHARACTER_LIMIT = 100
    }
}
