/*
 * Identifies a stored mail message by id, UID and mailbox, with its text-part descriptors.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.StoredTextPartDescriptor

data class NotificationHydrationTarget(
    val emailMessageId: String,
    val uid: Int,
    val mailbox: String,
    val textParts: List<StoredTextPartDescriptor>,
)
