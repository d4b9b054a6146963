/*
 * Defines the navigation events the contacts screen can emit; the only one so far opens a
 * conversation by its ID.
 */
package no_org.com.emailchat.viewmodels

import java.util.UUID

sealed interface ContactsNavEvent {
    data class OpenConversation(val conversationId: UUID) : ContactsNavEvent
}
