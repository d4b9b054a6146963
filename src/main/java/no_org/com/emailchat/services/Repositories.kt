/*
 * Filters conversations and channels by a free-text search query, returning the input list
 * unchanged when the query is blank or normalizes to null. How a conversation matches depends on
 * its type. Participants and channel descriptions come from lookup maps that the caller builds
 * with the two grouping helpers and passes in.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType

internal fun filterConversationsByQuery(
    conversations: List<ConversationEntity>,
    query: String?,
    participantsByConversation: Map<UUID, List<ConversationParticipantContact>> = emptyMap(),
    channelDescriptions: Map<UUID, String?> = emptyMap(),
): List<ConversationEntity> {
    // The query is normalized once here, so each item only needs its own text normalized.
    val trimmed = query?.trim()?.takeIf { it.isNotEmpty() } ?: return conversations
    val normalized = SearchNormalizer.normalize(trimmed) ?: return conversations

    return conversations.filter { conversation ->
        when (conversation.type) {
            // A DM matches only through its participants. It receives the trimmed raw query rather
            // than the normalized one.
            ConversationType.DM -> matchesParticipants(conversation, trimmed, participantsByConversation)

            ConversationType.GROUP, ConversationType.EMAIL_THREAD ->
                containsNormalized(conversation.title, normalized) ||
                    containsNormalized(conversation.subject, normalized) ||
                    matchesParticipants(conversation, trimmed, participantsByConversation)

            ConversationType.CHANNEL ->
                containsNormalized(conversation.title, normalized) ||
                    containsNormalized(channelDescriptions[conversation.id], normalized)
        }
    }
}

private fun matchesParticipants(
    conversation: ConversationEntity,
    query: String,
    participantsByConversation: Map<UUID, List<ConversationParticipantContact>>,
): Boolean {
    val participants = participantsByConversation[conversation.id].orEmpty()
    // A conversation absent from the map can never match by participant.
    if (participants.isEmpty()) {
        return false
    }
    return participants.any { participant ->
        ContactName.matches(
            query = query,
            firstName = participant.firstName,
            lastName = participant.lastName,
            emailAddress = participant.emailAddress,
        )
    }
}

fun participantsByConversationId(
    participants: List<ConversationParticipantContact>,
): Map<UUID, List<ConversationParticipantContact>> =
    participants.groupBy(ConversationParticipantContact::conversationId)

fun descriptionsByConversationId(
    descriptions: List<ConversationChannelDescription>,
): Map<UUID, String?> = descriptions.associate { it.conversationId to it.channelDescription }

private fun containsNormalized(text: String?, normalizedQuery: String): Boolean {
    // Null text, or text that normalizes to null, counts as no match.
    val hay = SearchNormalizer.normalize(text) ?: return false
    return hay.contains(normalizedQuery)
}

fun filterChannelsByQuery(channels: List<ChannelEntity>, query: String?): List<ChannelEntity> {
    val trimmed = query?.trim()?.takeIf { it.isNotEmpty() } ?: return channels
    val normalized = SearchNormalizer.normalize(trimmed) ?: return channels

    return channels.filter { channel ->
        containsNormalized(channel.name, normalized) ||
            containsNormalized(channel.channelDescription, normalized)
    }
}
