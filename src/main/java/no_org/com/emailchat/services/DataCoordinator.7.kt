package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.Locale
import java.util.UUID
import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.models.OutboxItemEntity
import no_org.com.emailchat.models.ParticipantEntity
import no_org.com.emailchat.models.ParticipantRole

@Suppress("LargeClass")
class DataCoordinator(
    private val database: EmailChatDatabase
) : ConversationListObserving,
    ConversationActions,
    LocalConversationDeleting,
    ConversationScreenDataProviding,
    OutboxDataSource,
    ContactsDataProviding,
    ChannelInviteSubscribing,
    InfoScreenDataProviding,
    SearchDataProviding,
    SettingsDataProviding,
    GroupChannelCreating,
    BaselineSyncStateProviding {

    override suspend fun subscribeToChannel(
        accountId: UUID,
        invite: ChannelInviteTarget
    ): SubscribeToChannelResult {
        // An address that normalizeEmail rejects (null) fails the invite before any transaction is
        // opened, so nothing is written.
        val adminEmail = normalizeEmail(invite.adminEmail)
            ?: throw ChannelInviteError.InvalidInvite()

        // A missing or whitespace-only channel name falls back to "Channel", and that name is used
        // for the channel row, the conversation title and the outbox item.
        val channelName = invite.channelName.trim().ifBlank { "Channel" }
        // All writes below share one transaction, so a throw (for example AccountNotFound) leaves
        // no partial channel, conversation, participants or outbox item.
        return database.withTransaction {
            val selfAccount = database.accountDao().getAccountById(accountId)
                ?: throw ChannelInviteError.AccountNotFound()

            // The "channel:<id>" group id, looked up per account, is what detects an existing
            // subscription.
            val groupId = "channel:${invite.channelId}"
            val existingConversation = database.conversationDao().getByGroupId(accountId, groupId)

            // A repeat subscribe from the same account returns the existing conversation and
            // writes nothing, so no second subscribe request is queued.
            if (existingConversation != null) {
                return@withTransaction SubscribeToChannelResult(
                    conversationId = existingConversation.id,
                    alreadySubscribedLocally = true
                )
            }

            val now = Instant.now()
            // An existing channel row keeps its channelAccount and lists; only name, admin, public
            // flag and the block flag are taken from the invite, which also unblocks it.
            val existingChannel = database.channelDao().getById(invite.channelId)
            database.channelDao().upsert(
                existingChannel?.copy(
                    name = channelName,
                    adminEmail = adminEmail,
                    isBlocked = false,
                    isPublic = invite.isPublic
                ) ?: ChannelEntity(
                    id = invite.channelId,
                    name = channelName,
                    channelAccount = null,
                    adminEmail = adminEmail,
                    isBlocked = false,
                    isPublic = invite.isPublic,
                    emptyList(),
                    emptyList()
                )
            )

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
                deliveryFailed = false,
                baseThreadId = null,
                accountId = accountId,
                linkedChannelId = invite.channelId
            )
            database.conversationDao().upsert(conversation)

            val selfContact = resolveContact(selfAccount.emailAddress, selfAccount, now)
            database.participantDao().upsert(
                ParticipantEntity(
                    id = UUID.randomUUID(),
                    role = ParticipantRole.SUBSCRIBER,
                    updatedAt = now,
                    conversationId = conversation.id,
                    contactId = selfContact.id
                )
            )

            // The admin only gets a separate owner entry when it is not the subscribing account itself
            val adminContact = resolveContact(adminEmail, selfAccount, now)
            if (adminContact.id != selfContact.id) {
                database.participantDao().upsert(
                    ParticipantEntity(
                        id = UUID.randomUUID(),
                        role = ParticipantRole.OWNER,
                        updatedAt = now,
                        conversationId = conversation.id,
                        contactId = adminContact.id
                    )
                )
            }

            // The subscribe request is addressed to the admin and carries no conversation id; it
            // is keyed by channel id and name instead.
            database.outboxDao().upsert(
                OutboxItemEntity(
                    conversationId = null,
                    toEmails = listOf(adminEmail),
                    createdAt = now,
                    lastAttemptAt = now,
                    channelId = invite.channelId.toString(),
                    channelName = channelName,
                    subject = "subscribe-request",
                    accountId = selfAccount.id
                )
            )

            SubscribeToChannelResult(
                conversationId = conversation.id,
                alreadySubscribedLocally = false
            )
        }
    }

    /**
     * Returns an empty list when the account is unknown or has no email address.
     */
    override suspend fun contactsForAccount(accountId: UUID): List<ContactEntity> {
        val account = database.accountDao().getAccountById(accountId) ?: return emptyList()
        val ownAddress = account.emailAddress
            ?.lowercase(Locale.US)
            ?: return emptyList()
        // Excludes the account's own address regardless of case. Sorts by most recently contacted,
        // then most messages, then first name (or last name; contacts with neither sort first),
        // then email.
        return database.accountContactDao()
            .contactsForAccount(accountId)
            .filterNot { it.emailAddress.equals(ownAddress, ignoreCase = true) }
            .sortedWith(
                compareByDescending<AccountContactRow> { it.lastContactedAt }
                    .thenByDescending { it.messageCount }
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
}
