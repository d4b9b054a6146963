package no_org.com.emailchat.services

import java.util.UUID

/**
 * Immutable snapshot of a quoted reply target.
 */
data class ReplyContextSnapshot(
    val id: UUID,
    val senderName: String,
    val messageSnippet: String,
)
