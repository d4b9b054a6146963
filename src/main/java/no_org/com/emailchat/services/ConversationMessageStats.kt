package no_org.com.emailchat.services

import java.util.UUID
import no_org.com.emailchat.models.ConversationType

/** One row of MessageDao.conversationMessageStats: the counts of one conversation type. */
data class ConversationMessageStats(
    val accountId: UUID,
    val conversationType: ConversationType,
    val messageCount: Int,
    val unreadCount: Int,
)
