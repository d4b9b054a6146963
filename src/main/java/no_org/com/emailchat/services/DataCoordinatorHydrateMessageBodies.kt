/*
 * Writes cleaned bodies into stored messages and refreshes conversation previews. Stored rows are
 * looked up by email message id, copied as fully hydrated and upserted. The newest hydrated
 * message per conversation then replaces that conversation's preview unless it is older. The
 * result is the number of messages rewritten.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.BodyHydrationDescriptor
import no_org.com.emailchat.models.BodyHydrationState
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.MessageEntity

internal suspend fun DataCoordinator.hydrateMessageBodies(
    records: List<HydratedMessageRecord>,
    cleanedBodies: List<String?>,
    accountId: UUID,
): Int {
    val storedMessages = buildList {
        // Ids are queried in chunks of 900; if stored rows share an email message id, associateBy
        // keeps the last one.
        records.map { it.emailMessageId }.chunked(900).forEach { chunk ->
            addAll(database.messageDao().getByEmailMessageIds(accountId, chunk))
        }
    }.associateBy { it.emailMessageId }
    val hydratedMessages = mutableListOf<MessageEntity>()
    val latestHydratedByConversationId = mutableMapOf<UUID, MessageEntity>()
    records.forEachIndexed { index, record ->
        val existingMessage = storedMessages[record.emailMessageId] ?: return@forEachIndexed
        val hydratedBody = cleanedBodies[index]
        // The preview is the first 100 characters of the body, so a null body gives a null
        // preview.
        val hydratedMessage = existingMessage.copy(
            body = hydratedBody,
            previewText = hydratedBody?.take(100),
            bodyHydrationState = BodyHydrationState.FULL,
            bodyHydrationDescriptor = BodyHydrationDescriptor.Imap(emptyList()),
        )
        hydratedMessages += hydratedMessage
        val conversationId = hydratedMessage.conversationId ?: return@forEachIndexed
        val currentLatest = latestHydratedByConversationId[conversationId]
        // Because of >=, a later record with an equal timestamp replaces the earlier one.
        if (currentLatest == null || hydratedMessage.timestamp >= currentLatest.timestamp) {
            latestHydratedByConversationId[conversationId] = hydratedMessage
        }
    }

    if (hydratedMessages.isNotEmpty()) {
        hydratedMessages.chunked(900).forEach { chunk ->
            database.messageDao().upsertAll(chunk)
        }
    }

    val conversationIds = latestHydratedByConversationId.keys.toList()
    // If no rewritten message has a conversation id, nothing else needs changing.
    if (conversationIds.isEmpty()) return hydratedMessages.size
    val conversationsById = buildList {
        conversationIds.chunked(900).forEach { chunk ->
            addAll(database.conversationDao().getByIds(chunk))
        }
    }.associateBy { it.id }
    val updatedConversations = mutableListOf<ConversationEntity>()
    latestHydratedByConversationId.forEach { (conversationId, latestMessage) ->
        val conversation = conversationsById[conversationId] ?: return@forEach
        val currentLastMessageDate = conversation.lastMessageDate
        // Only refresh the preview when the hydrated message is not older than the conversation's last message.
        if (currentLastMessageDate != null && latestMessage.timestamp < currentLastMessageDate) {
            return@forEach
        }
        updatedConversations += conversation.copy(
            lastMessagePreview = latestMessage.previewText,
        )
    }
    if (updatedConversations.isNotEmpty()) {
        updatedConversations.chunked(900).forEach { chunk ->
            database.conversationDao().upsertAll(chunk)
        }
    }
    // The count also includes messages whose conversation preview was left unchanged.
    return hydratedMessages.size
}
