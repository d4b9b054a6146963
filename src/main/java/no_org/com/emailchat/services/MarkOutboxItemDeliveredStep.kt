/*
 * Completes a delivered outbox item. When a message id is present, it marks that message SENT with
 * the email message id. It then always deletes the outbox row.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.MessageStatus

internal class MarkOutboxItemDeliveredStep(
    private val messageId: UUID?,
    private val coordinator: DataCoordinator,
    private val itemId: UUID,
    private val emailMessageId: String,
) {
    suspend operator fun invoke() {
        messageId?.let { id ->
            coordinator.updateMessageStatus(id, MessageStatus.SENT, emailMessageId)
        }
        coordinator.database.outboxDao().deleteById(itemId)
    }
}
