/*
 * Sealed channel-creation outcome whose one case carries the conversation and channel ids.
 */
package no_org.com.emailchat.services

import java.util.UUID

sealed class CreateChannelResult {
    data class OpenConversation(val conversationId: UUID, val channelId: UUID) : CreateChannelResult()
}
