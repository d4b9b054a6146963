package no_org.com.emailchat.services

import androidx.room.withTransaction
import java.time.Instant
import java.util.UUID
import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.RemoteMessageReference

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

    suspend fun reserveNotificationPayloads(
        accountId: UUID,
        since: Instant,
        limit: Int
    ): List<NotificationPayload> {
        // Reading the candidates and reserving them share one transaction, so a failure rolls back
        // every reservation made by this call and no message is left reserved without a returned
        // payload.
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
                // Zero updated rows means this call made no reservation, so no payload is built
                // for that message.
                if (reserved == 0) {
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
        val candidates = database.messageDao().getUnhydratedNotificationCandidates(
            accountId = accountId,
            since = since,
            limit = limit
        )
        return candidates.mapNotNull { msg ->
            val emailId = msg.emailMessageId ?: return@mapNotNull null
            val ref = msg.remoteMessageReference as? RemoteMessageReference.Imap ?: return@mapNotNull null
            val descriptor = msg.bodyHydrationDescriptor as? BodyHydrationDescriptor.Imap ?: return@mapNotNull null
            // With no text parts there is nothing to fetch, so no target is made.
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
        // All three outcome lists are applied in one transaction, so either every update is
        // committed or none is.
        database.withTransaction {
            finalizeNotificationDeliveriesTransaction(
                accountId = accountId,
                postedMessageIds = postedMessageIds,
                suppressedMessageIds = suppressedMessageIds,
                retryableFailureMessageIds = retryableFailureMessageIds
            )
        }
    }

}
