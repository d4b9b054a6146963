package no_org.com.emailchat.services

import no_org.com.emailchat.models.ConversationType

/**
 * Lightweight snapshot of conversation header data.
 *
 * Fields:
 *
 * - [title]: Display title.
 * - [conversationType]: Conversation type.
 * - [isChannelAdmin]: Whether the user is a channel admin, `null` if unknown.
 * - [sendDisabledReason]: Reason why sending is disabled. `null` otherwise.
 */
data class ConversationHeaderSnapshot(
    val title: String,
    val conversationType: ConversationType,
    val isChannelAdmin: Boolean? = null,
    val sendDisabledReason: String? = null,
) {
    /** Whether messages can be sent, i.e. no send-disabled reason is set. */
    val canSendMessages: Boolean get() = this.sendDisabledReason == null
}
