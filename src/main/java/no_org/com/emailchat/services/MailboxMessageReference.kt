/*
 * Links a local message id to its mailbox uid and optional emailMessageId.
 */
package no_org.com.emailchat.services

import java.util.UUID

data class MailboxMessageReference(
    val messageId: UUID,
    val emailMessageId: String?,
    val uid: Int,
)
