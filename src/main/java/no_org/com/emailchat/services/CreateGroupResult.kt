/*
 * Outcome of creating a group chat, carrying the conversation id to open.
 */
package no_org.com.emailchat.services

import java.util.UUID

sealed class CreateGroupResult {
    data class OpenConversation(val conversationId: UUID) : CreateGroupResult()
}
