/*
 * Reports a sent message's id, its recipient addresses and the sending account.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class OutgoingMessageResult(
    val messageId: UUID,
    val recipients: List<String>,
    val accountId: UUID,
)
