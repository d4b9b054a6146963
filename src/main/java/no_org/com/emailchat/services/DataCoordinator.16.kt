package no_org.com.emailchat.services

import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.AttachmentType
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.MessageStatus
import no_org.com.emailchat.models.ParticipantEntity
import no_org.com.emailchat.models.ParticipantRole
import no_org.com.emailchat.models.StoredTextPartDescriptor

class DataCoordinator(
    internal val database: EmailChatDatabase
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

    private suspend fun resolveContact(email: String, account: AccountEntity, timestamp: Instant): ContactEntity {
        val resolved = resolveContacts(listOf(email), account, timestamp)
        // Results are keyed by normalized address, so a blank input falls back to the raw string
        // as the key.
        val contactId = resolved[normalizeEmail(email) ?: email] ?: error("Contact not resolved")
        return database.contactDao().getById(contactId) ?: error("Contact not found after resolution")
    }

    // Returns true when the contact is newly added as a member, false when already a participant.
    private suspend fun resolveParticipant(conversationId: UUID, contactId: UUID, timestamp: Instant): Boolean {
        // Checking first keeps the existing participant's role and joinedAt instead of overwriting
        // them with MEMBER and this timestamp.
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
        // A blank sender is treated as the account itself.
        val sender = normalizeEmail(record.senderEmail) ?: account.emailAddress.lowercase(Locale.US)
        // The account address is always included, so a one-to-one exchange yields two entries
        // after distinct.
        return (listOf(sender, account.emailAddress.lowercase(Locale.US)) + record.recipientEmails)
            .mapNotNull { normalizeEmail(it) }
            .distinct()
    }

    private fun conversationType(record: MessageFetchResult, participantEmails: List<String>): ConversationType {
        // An explicit channel id wins over any type string or participant count.
        if (record.emailChatChannelId != null) {
            return ConversationType.CHANNEL
        }
        // Case-insensitive substring match, so any type string containing "channel" counts.
        if (record.emailChatType?.contains("channel", ignoreCase = true) == true) {
            return ConversationType.CHANNEL
        }
        // Exactly two distinct addresses (account plus one other) make a DM. A message to oneself
        // yields one address and becomes GROUP.
        return if (participantEmails.size == 2) ConversationType.DM else ConversationType.GROUP
    }

    private fun groupId(
        record: MessageFetchResult,
        account: AccountEntity,
        senderEmail: String,
        participantEmails: List<String>,
        type: ConversationType
    ): String {
        // For example, channel id "abc" gives "channel:abc" regardless of participants.
        record.emailChatChannelId?.let { return "channel:$it" }
        val normalized = participantEmails.mapNotNull { normalizeEmail(it) }.distinct()
        if (type == ConversationType.DM) {
            // If every address is the account's, the sender is used as the other side.
            val other = normalized.firstOrNull { !it.equals(account.emailAddress, ignoreCase = true) } ?: senderEmail
            return dmGroupId(account.emailAddress, other)
        }
        if (normalized.isNotEmpty()) {
            return groupThreadId(normalized, record.subject)
        }
        // The id depends only on the message here, so such messages never merge.
        return "msgid:" + record.messageIdentity()
    }

    private fun groupThreadId(participantEmails: Collection<String>, subject: String?): String {
        val members = participantEmails.mapNotNull { normalizeEmail(it) }.distinct().sorted()
        return "thread:" + members.joinToString(":") + ":" + ThreadSubject.normalize(subject)
    }

    // Order-independent id for a direct conversation between two addresses.
    private fun dmGroupId(a: String, b: String): String {
        return "dm:" + listOf(a.lowercase(Locale.US), b.lowercase(Locale.US)).sorted().joinToString("|")
    }

    private fun importedMessageStatus(isOutgoing: Boolean, isRead: Boolean): MessageStatus = when {
        // Outgoing takes precedence over the read flag.
        isOutgoing -> MessageStatus.SENT
        isRead -> MessageStatus.READ
        else -> MessageStatus.DELIVERED
    }

    private fun previewText(record: MessageFetchResult, senderEmail: String): String {
        return record.subject?.takeIf { it.isNotBlank() } ?: "Message from $senderEmail"
    }

    private fun MessageFetchResult.messageIdentity(): String {
        // Without a usable Message-ID, the id is mailbox plus uid, with INBOX assumed when the
        // mailbox is null.
        return messageId?.trim()?.takeIf { it.isNotEmpty() } ?: "${mailboxName ?: "INBOX"}:$uid"
    }

    // Prefers the plain-text body and falls back to the HTML body.
    internal fun cleanMessageBody(parsedMessage: ParsedMessage, bodyCleaner: BodyCleaner): String? {
        // The second argument tells the cleaner whether the input is HTML.
        parsedMessage.textBody?.takeIf { it.isNotBlank() }?.let { return bodyCleaner.clean(it, false) }
        parsedMessage.htmlBody?.takeIf { it.isNotBlank() }?.let { return bodyCleaner.clean(it, true) }
        return null
    }

    private fun TextPartInfo.toStoredDescriptor(): StoredTextPartDescriptor {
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
        val lower = mimeType.lowercase(Locale.US)
        // Prefix match after lowercasing. Any other or empty type becomes FILE.
        return when {
            lower.startsWith("image/") -> AttachmentType.IMAGE
            lower.startsWith("audio/") -> AttachmentType.AUDIO
            lower.startsWith("video/") -> AttachmentType.VIDEO
            else -> AttachmentType.FILE
        }
    }

    private fun normalizeEmail(email: String?): String? {
        // Locale.US keeps lowercasing independent of the device locale. Blank or null input gives
        // null.
        return email?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.US)
    }

    override fun observeConversation(conversationId: UUID): Flow<ConversationEntity?> {
        return database.conversationDao().observeById(conversationId)
    }

    override suspend fun participantsWithContacts(conversationId: UUID): List<ParticipantWithContact> {
        return database.participantDao().getParticipantsWithContacts(conversationId)
    }

    // Returns the first participant contact that is not the conversation's own account.
    override suspend fun otherContactForDm(conversationId: UUID): ContactEntity? {
        val conversation = database.conversationDao().getById(conversationId) ?: return null
        val accountEmail = conversation.accountId
            ?.let { database.accountDao().getAccountById(it) }
            ?.emailAddress
            ?.lowercase(Locale.US)
        val contactIds = database.participantDao().getByConversation(conversationId).map { it.contactId }
        // With no known account address, the first contact returned is used as is.
        return database.contactDao().getByIds(contactIds).firstOrNull { contact ->
            accountEmail == null || !contact.emailAddress.equals(accountEmail, ignoreCase = true)
        }
    }
}
