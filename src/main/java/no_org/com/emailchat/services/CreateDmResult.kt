/*
 * Outcome of creating a direct message, carrying the conversation id to open.
 */
package no_org.com.emailchat.services

import java.util.UUID

sealed class CreateDmResult {
    data class OpenConversation(val conversationId: UUID) : CreateDmResult()
}
