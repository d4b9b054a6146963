/*
 * Pairs a row id with its timestamp to mark a paging position.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

data class ConversationPageCursor(
    val id: UUID,
    val timestamp: Instant
)
