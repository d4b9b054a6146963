package no_org.com.emailchat.services

import java.time.Instant
import java.util.Locale
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageEntity
import no_org.com.emailchat.models.MessageType
import no_org.com.emailchat.models.RemoteMessageReference

class DataCoordinator : BaselineSyncStateProviding, ConversationListObserving,
    ConversationActions, LocalConversationDeleting, ConversationScreenDataProviding, OutboxDataSource,
    ContactsDataProviding, GroupChannelCreating, ChannelInviteSubscribing, InfoScreenDataProviding,
    SearchDataProviding, SettingsDataProviding {
    internal val database: EmailChatDatabase

    // Stores one fetched message with its attachments and updates its conversation.
    // Returns true if a group conversation was created or gained participants.
    private suspend fun persistSingleMetadataRecord(record: MessageFetchResult, identity: String, account: AccountEntity, candidateCache: GroupCandidateCache): Boolean {
        // The default mailbox also feeds the remote reference and the attachment metadata.
        val mailbox = record.mailboxName ?: "INBOX"
        val timestamp = record.internalDate ?: Instant.now()
        // A missing or unusable sender falls back to the account address, so such a message is
        // treated as outgoing below.
        val sender = normalizeEmail(record.senderEmail) ?: account.emailAddress.lowercase(Locale.US)
        val recipients = record.recipientEmails.mapNotNull { normalizeEmail(it) }.filter(String::isNotBlank).distinct()
        val participants = participantEmails(record, account)
        val outgoing = sender.equals(account.emailAddress, ignoreCase = true)
        // IMAP \Seen flag, matched case-insensitively.
        val seen = record.flags.any { it.equals("\\Seen", ignoreCase = true) }
        val status = importedMessageStatus(outgoing, seen)
        val type = conversationType(record, participants)
        val groupId = groupId(record, account, sender, participants, type)
        val channel = resolveChannelIfNeeded(record, account, sender, participants)
        val resolvedConversation = resolveConversation(account, groupId, type, record.subject, channel, sender, participants, referenceIdentities(record), candidateCache, timestamp)
        val conversation = resolvedConversation.conversation
        var groupCreated = resolvedConversation.didCreateGroup
        val contactIds = resolveContacts(participants, account, timestamp)
        for (participantEmail in participants) {
            // Lookup uses the normalized address, or the raw one if normalization yields null;
            // participants without a contact are skipped.
            val contactId = contactIds[normalizeEmail(participantEmail) ?: participantEmail] ?: continue
            val added = resolveParticipant(conversation.id, contactId, timestamp)
            if (added && type == ConversationType.GROUP) groupCreated = true
        }
        // The cache is widened only when the group was created or gained a participant, using
        // normalized addresses.
        if (groupCreated && type == ConversationType.GROUP) candidateCache.widen(conversation.id, participants.mapNotNull { normalizeEmail(it) }.toSet())
        val preview = previewText(record, sender)
        val storedDescriptors = record.bodyStructureAnalysis.textParts.map { it.toStoredDescriptor() }
        val descriptor = record.bodyHydrationDescriptor ?: BodyHydrationDescriptor.Imap(storedDescriptors)
        // FULL only when there is neither a supplied descriptor nor a text part, so there is no
        // body left to fetch.
        val hydrationState = if (record.bodyHydrationDescriptor != null || storedDescriptors.isNotEmpty()) BodyHydrationState.NOT_HYDRATED else BodyHydrationState.FULL
        // If the replied-to message is stored locally, link it by id; otherwise only the raw email
        // message id is kept.
        val replyTarget = record.emailChatReplyTo?.let { database.messageDao().getByEmailMessageId(account.id, it) }
        val stored = MessageEntity(
            serverId = identity,
            replyToId = replyTarget?.id,
            replyToEmailMessageId = if (replyTarget == null) record.emailChatReplyTo else null,
            contentType = if (record.bodyStructureAnalysis.attachments.isEmpty()) MessageType.TEXT else MessageType.MEDIA,
            contentCipherText = null,
            contentPlainTextPreview = preview,
            hydrationState = hydrationState,
            hydrationDescriptor = descriptor,
            remoteMessageReference = record.remoteMessageReference ?: RemoteMessageReference.Imap(uid = record.uid, mailboxName = mailbox),
            timestamp = timestamp,
            status = status,
            isDeleted = false,
            isOutgoing = outgoing,
            sender = sender,
            recipients = recipients,
            updatedAt = Instant.now(),
            accountId = account.id,
            conversationId = conversation.id,
        )
        database.messageDao().upsert(stored)
        persistAttachmentMetadata(record, stored, conversation.id, mailbox)
        // The final flag is true only for an incoming message not marked \Seen.
        updateConversationAfterMessage(conversation, timestamp, preview, !outgoing && !seen)
        return groupCreated
    }

}
