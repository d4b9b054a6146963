/*
 * Holds one search hit: the matched message, its conversation's title and type, a snippet with a
 * highlighted range, and its timestamp.
 */
package no_org.com.emailchat.models

import java.time.Instant
import java.util.UUID

import kotlin.ranges.IntRange

data class SearchResult(
    val id: UUID,
    val messageId: UUID,
    val conversationId: UUID,
    val conversationTitle: String,
    val conversationType: ConversationType,
    val snippet: String,
    val highlightRange: IntRange,
    val timestamp: Instant
)
