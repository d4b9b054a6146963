/*
 * Holds one mail item's fields; only itemId is required, the rest default to null, false or empty,
 * and getters reduce mailboxes to address strings.
 */
package no_org.com.emailchat.services.exchange

import java.time.Instant

data class EwsMessageItem(
    val itemId: EwsItemIdentifier,
    val parentFolderId: String? = null,
    val itemClass: String? = null,
    val subject: String? = null,
    val internetMessageId: String? = null,
    val fromMailbox: EwsMailbox? = null,
    val toMailboxes: List<EwsMailbox> = emptyList(),
    val ccMailboxes: List<EwsMailbox> = emptyList(),
    val receivedDate: Instant? = null,
    val sentDate: Instant? = null,
    val isRead: Boolean? = null,
    val hasAttachments: Boolean = false,
    val bodyPreview: String? = null,
    val body: EwsItemBody? = null,
    val conversationId: String? = null,
    val internetHeaders: Map<String, String> = emptyMap(),
    val attachments: List<EwsAttachmentMetadata> = emptyList(),
) {
    /**
     * Computed on each read, not stored, so they follow copy() changes and are left out of equals,
     * hashCode and toString; no sender gives null.
     */
    val fromEmail: String? get() = fromMailbox?.emailAddress
    val toRecipients: List<String> get() = toMailboxes.map { it.emailAddress }
    val ccRecipients: List<String> get() = ccMailboxes.map { it.emailAddress }
}
