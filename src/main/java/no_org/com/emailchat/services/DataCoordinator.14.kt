package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AttachmentEntity
import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.RemoteAttachmentReference

class DataCoordinator(
    private val database: EmailChatDatabase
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

    private suspend fun persistAttachmentMetadata(
        record: MessageFetchResult,
        message: MessageEntity,
        conversationId: java.util.UUID,
        mailbox: String
    ) {
        val analysis = record.bodyStructureAnalysis
        val attachments = analysis.attachments.map {
            // Without a remote reference, an IMAP reference is built from the message UID, the
            // mailbox and the part path.
            AttachmentEntity(
                type = attachmentTypeFromMimeType(it.mimeType),
                filename = it.filename,
                mimeType = it.mimeType,
                size = it.size,
                isDownloaded = false,
                messageId = message.id,
                conversationId = conversationId,
                timestamp = message.timestamp,
                remoteAttachmentReference = it.remoteAttachmentReference ?: RemoteAttachmentReference.Imap(
                    messageUid = record.uid,
                    mailbox = mailbox,
                    partId = it.pathString,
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
        val distinctIdentities = identities.distinct()
        // Skips the query when there is nothing to look up.
        if (distinctIdentities.isEmpty()) {
            return emptySet()
        }
        return database.deletedMessageTombstoneDao().suppressedMessageIdentities(
            accountId = accountId,
            identities = distinctIdentities
        ).toSet()
    }

    private suspend fun resolveChannelIfNeeded(
        record: MessageFetchResult,
        account: AccountEntity,
        senderEmail: String,
        participantEmails: List<String>
    ): ChannelEntity? {
        // Messages without a channel id never create a channel; an existing channel is returned
        // unchanged.
        val channelId = record.emailChatChannelId ?: return null
        val existing = database.channelDao().getById(channelId)
        if (existing != null) {
            return existing
        }

        val channel = ChannelEntity(
            id = channelId,
            name = record.emailChatChannelName ?: record.subject ?: "Channel",
            description = record.emailChatChannelDescription,
            creatorEmail = senderEmail,
            isCurrentUserCreator = senderEmail.equals(account.emailAddress, ignoreCase = true),
            isPublic = record.emailChatChannelIsPublic ?: false,
            memberEmails = participantEmails
        )
        database.channelDao().upsert(channel)
        return channel
    }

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
        // Addresses that normalizeEmail rejects are dropped, so the set may be empty.
        val normalizedParticipants = participantEmails
            .mapNotNull(::normalizeEmail)
            .toSet()
        val normalizedThreadSubject = ThreadSubject.normalize(subject)
        // Lookup order is an exact groupId match, then referenced messages (not for channels),
        // then a similar thread group; a new conversation is made only when all three miss.
        database.conversationDao().getByGroupId(account.id, groupId)?.let {
            return ResolvedConversation(conversation = it, created = false)
        }
        if (type != ConversationType.CHANNEL) {
            resolveConversationFromReferences(
                referenceIdentities = referenceIdentities,
                type = type,
                accountId = account.id
            )?.let {
                return ResolvedConversation(conversation = it, created = false)
            }
        }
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
                return ResolvedConversation(conversation = it, created = false)
            }
        }

        val name = when (type) {
            // The first participant that is not the account owner, compared case-insensitively;
            // the sender when every participant is the owner.
            ConversationType.DM -> participantEmails.firstOrNull { !it.equals(account.emailAddress, ignoreCase = true) } ?: senderEmail
            ConversationType.GROUP -> subject?.takeIf { it.isNotBlank() }
                ?: participantEmails.filter { !it.equals(account.emailAddress, ignoreCase = true) }.take(3).joinToString(", ").ifBlank { "Group" }
            ConversationType.CHANNEL -> channel?.name ?: subject ?: "Channel"
            ConversationType.EMAIL_THREAD -> subject ?: "Email Thread"
        }

        val entity = ConversationEntity(
            groupId = groupId,
            type = type,
            name = name,
            subject = subject,
            lastMessageTime = timestamp,
            accountId = account.id,
            channelId = channel?.id
        )
        database.conversationDao().upsert(entity)
        // Only thread-derived groups go into the cache, so later messages in the same batch can
        // match this conversation before it is found by groupId.
        if (type == ConversationType.GROUP && groupId.startsWith("thread:")) {
            cache.register(entity, normalizedThreadSubject, normalizedParticipants)
        }
        // Only a newly created GROUP conversation reports created = true; new DM, CHANNEL and
        // EMAIL_THREAD conversations report false.
        return ResolvedConversation(conversation = entity, created = type == ConversationType.GROUP)
    }

    private suspend fun resolveConversationFromReferences(
        referenceIdentities: List<String>,
        type: ConversationType,
        accountId: java.util.UUID
    ): ConversationEntity? {
        if (referenceIdentities.isEmpty()) {
            return null
        }
        val candidates = referenceIdentities
            .flatMap(::messageIdentityCandidates)
            .distinct()
        if (candidates.isEmpty()) {
            return null
        }
        // Messages without an emailMessageId are dropped; if two share an identity, the later one
        // in the list wins.
        val messagesByIdentity = database.messageDao()
            .getByEmailMessageIds(accountId, candidates)
            .mapNotNull { message -> message.emailMessageId?.let { it to message } }
            .toMap()
        // Candidates are tried in order, and the first referenced message whose conversation has
        // the same type wins; a match of another type is skipped, not returned.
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
}
