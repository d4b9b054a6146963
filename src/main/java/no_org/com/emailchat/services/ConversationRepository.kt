/*
 * Builds UI-ready snapshots of one conversation from Room DAOs and offers suspend helpers for
 * paging, drafts and read state. observeConversationPage combines the conversation, message and
 * attachment flows, conflates and throttles them, then rebuilds each page through
 * makeConversationPageSnapshot. That method fans out to helpers for attachments, sender labels,
 * reply previews, title, admin state and the send-disabled reason. Message DAO queries return rows
 * newest first, and every public list method reverses them so callers get oldest first. The only
 * state shared across calls is the database.
 */
package no_org.com.emailchat.services

import androidx.room.withTransaction

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform

import no_org.com.emailchat.models.AttachmentEntity
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageType

class ConversationRepository(
    private val database: EmailChatDatabase
) {
    fun observeConversationPage(
        conversationId: UUID,
        limit: Int = DEFAULT_PAGE_SIZE
    ): Flow<ConversationPageSnapshot?> {
        // A limit of zero or below becomes 1, so the page query still asks for two rows.
        val safeLimit = limit.coerceAtLeast(1)
        // combine waits until all three flows have emitted once, then re-emits on any change using
        // the latest of the others. Conflating before the delaying transform collapses a burst of
        // database changes during the 250 ms pause into one pending page, so snapshots are rebuilt
        // at most about four times a second.
        return combine(
            database.conversationDao().observeById(conversationId),
            // One extra row tells whether older messages exist.
            database.messageDao().observeLatestForConversation(conversationId, safeLimit + 1),
            database.attachmentDao().observeByConversation(conversationId)
        ) { conversation, messages, attachments ->
            RawConversationPage(
                conversation = conversation,
                newestFirstMessages = messages,
                attachments = attachments
            )
        }
            .conflate()
            .transform { page ->
                emit(page)
                // Throttle how often snapshots are rebuilt.
                delay(SNAPSHOT_THROTTLE_MILLIS)
            }
            .map { page ->
                val conversation = page.conversation ?: return@map null
                // A missing conversation row yields a null snapshot instead of an error.
                makeConversationPageSnapshot(
                    conversation = conversation,
                    newestFirstMessages = page.newestFirstMessages,
                    limit = safeLimit,
                    prefetchedAttachments = page.attachments
                )
            }
    }

    /**
     * asReversed returns a reversed view, so the oldest of the latest messages comes first.
     */
    fun observeLatestMessages(
        conversationId: UUID,
        limit: Int = DEFAULT_PAGE_SIZE
    ): Flow<List<MessageEntity>> =
        database.messageDao()
            .observeLatestForConversation(conversationId, limit)
            .map { messages -> messages.asReversed() }

    suspend fun latestMessages(conversationId: UUID, limit: Int = DEFAULT_PAGE_SIZE): List<MessageEntity> =
        database.messageDao()
            .getLatestForConversation(conversationId, limit)
            .asReversed()

    /**
     * Returns the page just before beforeMessageId, oldest first, so a caller can prepend it to
     * rows already shown.
     */
    suspend fun olderMessages(
        conversationId: UUID,
        beforeMessageId: UUID,
        limit: Int = DEFAULT_PAGE_SIZE
    ): List<MessageEntity> =
        database.messageDao()
            .getOlderForConversation(conversationId, beforeMessageId, limit)
            .asReversed()

    suspend fun updateDraft(conversationId: UUID, text: String?) {
        // Blank text clears the draft: both "" and "   " are stored as null.
        database.conversationDao().updateDraft(conversationId, text?.takeIf { it.isNotBlank() })
    }

    suspend fun conversationDraftText(conversationId: UUID): String? =
        database.conversationDao().getDraft(conversationId)

    suspend fun markRead(conversationId: UUID) {
        // The transaction makes the read flags and the cleared unread count land together, so
        // observers never see read messages with a stale count.
        database.withTransaction {
            database.messageDao().markIncomingRead(conversationId)
            database.conversationDao().clearUnreadCount(conversationId)
        }
    }

    private suspend fun makeConversationPageSnapshot(
        conversation: ConversationEntity,
        newestFirstMessages: List<MessageEntity>,
        limit: Int,
        prefetchedAttachments: List<AttachmentEntity>
    ): ConversationPageSnapshot {
        // The input may hold limit + 1 rows. With limit 50 and 51 rows, take drops the oldest
        // extra row, and the remaining 50 are reversed to oldest first.
        val oldestFirstMessages = newestFirstMessages
            .take(limit)
            .asReversed()
        val attachmentsByMessageId = attachmentsByMessageId(
            messageIds = oldestFirstMessages.map { it.id },
            prefetchedAttachments = prefetchedAttachments
        )
        // Keys are lowercased emails; every lookup below lowercases with Locale.US to match.
        val senderLabels = participantDisplayLabels(conversation.id)
        val replyPreviewsByMessageId = replyPreviewByMessageId(
            messages = oldestFirstMessages,
            senderLabels = senderLabels,
            attachmentsByMessageId = attachmentsByMessageId
        )
        // localEmail is null when the conversation has no account or the account row is missing.
        // That later drives "Account unavailable" and skips the DM title lookup.
        val localEmail = conversation.accountId?.let { accountId ->
            database.accountDao().getAccountById(accountId)?.emailAddress
        }
        // oldestCursor is the first, oldest row and is null for an empty page. hasOlderMessages is
        // true only when the extra row came back.
        return ConversationPageSnapshot(
            header = ConversationHeaderSnapshot(
                title = conversationDisplayTitle(conversation, senderLabels, localEmail),
                conversationType = conversation.type,
                isChannelAdmin = channelAdminState(conversation, localEmail),
                sendDisabledReason = sendDisabledReason(conversation, localEmail)
            ),
            rows = oldestFirstMessages.map { message: MessageEntity ->
                makeConversationRowSnapshot(
                    message = message,
                    replyPreview = replyPreviewsByMessageId[message.id],
                    senderLabels = senderLabels,
                    attachments = if (message.type == MessageType.MEDIA) {
                        // Only MEDIA rows carry attachments; other types get an empty list even
                        // when attachment rows exist.
                        attachmentsByMessageId[message.id].orEmpty()
                    } else {
                        emptyList()
                    }
                )
            },
            oldestCursor = oldestFirstMessages.firstOrNull()?.let { message ->
                ConversationPageCursor(
                    id = message.id,
                    timestamp = message.timestamp
                )
            },
            hasOlderMessages = newestFirstMessages.size > limit
        )
    }

    private fun attachmentsByMessageId(
        messageIds: List<UUID>,
        prefetchedAttachments: List<AttachmentEntity>
    ): Map<UUID, List<AttachmentSummarySnapshot>> {
        // An empty page skips the scan entirely.
        if (messageIds.isEmpty()) return emptyMap()
        // The set gives constant-time membership checks. Attachments with no message ID, or whose
        // message is outside this page, are dropped. groupBy keeps the order of the prefetched
        // list within each message.
        val messageIdSet = messageIds.toSet()
        return prefetchedAttachments
            .mapNotNull { attachment ->
                val messageId = attachment.messageId ?: return@mapNotNull null
                if (messageId !in messageIdSet) {
                    return@mapNotNull null
                }
                messageId to attachment.toSummarySnapshot(messageId)
            }
            .groupBy(
                keySelector = { (messageId, _) -> messageId },
                valueTransform = { (_, attachment) -> attachment }
            )
    }

    /**
     * Participant contact IDs are deduplicated before one batch lookup. If two contacts share an
     * email differing only in case, associate keeps the later one.
     */
    private suspend fun participantDisplayLabels(conversationId: UUID): Map<String, String> {
        val participants = database.participantDao().getByConversation(conversationId)
        if (participants.isEmpty()) return emptyMap()
        return database.contactDao()
            .getByIds(participants.map { it.contactId }.distinct())
            .associate { contact ->
                contact.emailAddress.lowercase(Locale.US) to contact.displayLabel()
            }
    }

    private suspend fun replyPreviewByMessageId(
        messages: List<MessageEntity>,
        senderLabels: Map<String, String>,
        attachmentsByMessageId: Map<UUID, List<AttachmentSummarySnapshot>>
    ): Map<UUID, MessageReplyPreviewSnapshot> {
        // Reply targets may lie outside the current page, so they are fetched by ID in a single
        // query.
        val replyIds = messages
            .mapNotNull { it.replyToMessageId }
            .distinct()
        if (replyIds.isEmpty()) return emptyMap()

        val replies = database.messageDao()
            .getByIds(replyIds)
            .associateBy { it.id }

        return messages.mapNotNull { message ->
            val replyId = message.replyToMessageId ?: return@mapNotNull null
            // A reply target absent from the database gives that message no preview.
            val reply = replies[replyId] ?: return@mapNotNull null
            val senderLabel = if (reply.isOutgoing) {
                "You"
            } else {
                // Outgoing replies show "You". Otherwise the sender label is used, or the raw
                // email when none is known. Attachment names are only available for targets inside
                // this page, because the map was built from the page's message IDs.
                senderLabels[reply.senderEmail.lowercase(Locale.US)] ?: reply.senderEmail
            }
            message.id to MessageReplyPreviewSnapshot(
                messageId = reply.id,
                senderName = senderLabel,
                messageSnippet = replySnippet(reply, attachmentsByMessageId[reply.id].orEmpty())
            )
        }.toMap()
    }

    private suspend fun channelAdminState(
        conversation: ConversationEntity,
        localEmail: String?
    ): Boolean? {
        // Returns null for non-channels or unknown channels. Otherwise it returns true when the
        // channel is flagged admin or the local email matches adminEmail ignoring case.
        if (conversation.type != ConversationType.CHANNEL) return null
        val channelId = conversation.channelId ?: return null
        val channel = database.channelDao().getById(channelId) ?: return null
        return channel.isAdmin || localEmail?.equals(channel.adminEmail, ignoreCase = true) == true
    }

    private fun sendDisabledReason(
        conversation: ConversationEntity,
        localEmail: String?
    ): String? {
        // A missing account takes precedence over the channel reason.
        if (localEmail == null) return "Account unavailable"
        return when (conversation.type) {
            ConversationType.CHANNEL -> "Channel sending is not available yet"
            else -> null
        }
    }

    private fun conversationDisplayTitle(
        conversation: ConversationEntity,
        senderLabels: Map<String, String>,
        localEmail: String?
    ): String {
        // For a DM, the title is the first labelled participant whose email differs from the local
        // one, in the contact query's order. Failing that, it falls through to title, subject,
        // then a type default.
        if (conversation.type == ConversationType.DM && localEmail != null) {
            senderLabels.entries
                .firstOrNull { (email, _) -> !email.equals(localEmail, ignoreCase = true) }
                ?.value
                ?.let { return it }
        }

        return conversation.title
            ?: conversation.subject
            ?: when (conversation.type) {
                ConversationType.DM -> "Chat"
                ConversationType.GROUP -> "Group"
                ConversationType.CHANNEL -> "Channel"
                ConversationType.EMAIL_THREAD -> "Email Thread"
            }
    }

    private fun makeConversationRowSnapshot(
        message: MessageEntity,
        replyPreview: MessageReplyPreviewSnapshot?,
        senderLabels: Map<String, String>,
        attachments: List<AttachmentSummarySnapshot>
    ): ConversationRowSnapshot =
        ConversationRowSnapshot(
            id = message.id,
            type = message.type,
            displayText = when (message.type) {
                // For MEDIA, a non-blank body wins. Otherwise previewText is shown only while the
                // body is not FULL, so a fully hydrated media message with a blank body has null
                // text.
                MessageType.MEDIA -> message.body?.takeIf { it.isNotBlank() }
                    ?: message.previewText.takeIf { message.bodyHydrationState != BodyHydrationState.FULL }
                else -> message.body ?: message.previewText
            },
            isOutgoing = message.isOutgoing,
            senderName = if (message.isOutgoing) {
                null
            } else {
                // Incoming senders without a contact label show their raw email.
                senderLabels[message.senderEmail.lowercase(Locale.US)] ?: message.senderEmail
            },
            timestamp = message.timestamp,
            deliveryStatus = if (message.isOutgoing) message.status else null,
            hydrationState = message.bodyHydrationState,
            attachments = attachments,
            replyPreview = replyPreview,
            canReply = message.type != MessageType.SYSTEM
        )

    private fun replySnippet(message: MessageEntity, attachments: List<AttachmentSummarySnapshot>): String {
        // previewText is read only when body is null. A non-null but blank body trims to empty and
        // falls through to a type label.
        val body = (message.body ?: message.previewText)?.trim().orEmpty()
        if (body.isNotEmpty()) return body
        return when (message.type) {
            // MEDIA uses the first attachment's non-blank file name, otherwise "Attachment".
            MessageType.MEDIA -> attachments.firstOrNull()?.fileName?.takeIf { it.isNotBlank() } ?: "Attachment"
            MessageType.VOICE -> "Voice message"
            MessageType.SYSTEM -> "System message"
            MessageType.TEXT -> "Message"
        }
    }

    private fun AttachmentEntity.toSummarySnapshot(messageId: UUID): AttachmentSummarySnapshot =
        AttachmentSummarySnapshot(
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

    /**
     * For example, "Ann" with a null last name gives "Ann". With both names null, the empty result
     * falls back to emailAddress.
     */
    private fun ContactEntity.displayLabel(): String =
        listOfNotNull(firstName, lastName)
            .joinToString(" ")
            .trim()
            .ifBlank { emailAddress }

    /**
     * Holds one combined emission before throttling; conversation stays nullable so a deleted row
     * maps to a null snapshot.
     */
    private data class RawConversationPage(
        val conversation: ConversationEntity?,
        val newestFirstMessages: List<MessageEntity>,
        val attachments: List<AttachmentEntity>
    )

    private companion object {
        const val DEFAULT_PAGE_SIZE = 50
        /**
         * Pause after each emitted page, during which newer pages are conflated.
         */
        const val SNAPSHOT_THROTTLE_MILLIS = 250L
    }
}
