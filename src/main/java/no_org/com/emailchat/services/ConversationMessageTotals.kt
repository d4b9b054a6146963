package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

/** One row of MessageDao.conversationMessageTotals: the message count of one conversation. */
data class ConversationMessageTotals(
    val conversationId: UUID,
    val messageCount: Int,
    val earliestTimestamp: Instant?,
)
