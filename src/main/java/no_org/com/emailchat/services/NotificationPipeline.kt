/*
 * Runs one notification pass for an account: it asks the data coordinator to reserve up to limit
 * payloads for the given since instant, posts each one through the notification service, and hands
 * the sorted outcomes back in one finalize call; an empty reservation returns 0 and skips
 * finalizing.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

class NotificationPipeline(
    private val dataCoordinator: DataCoordinator,
    private val notificationService: NotificationService,
) {
    suspend fun processNotificationWindow(
        accountId: UUID,
        since: Instant,
        limit: Int = DEFAULT_NOTIFICATION_LIMIT,
    ): Int {
        val payloads = dataCoordinator.reserveNotificationPayloads(accountId, since, limit)
        if (payloads.isEmpty()) return 0

        val postedMessageIds = mutableListOf<UUID>()
        val suppressedMessageIds = mutableListOf<UUID>()
        val failedMessageIds = mutableListOf<UUID>()

        payloads.forEach { payload ->
            when (notificationService.postMessageNotification(payload)) {
                NotificationDispatchOutcome.POSTED -> postedMessageIds += payload.messageId
                NotificationDispatchOutcome.SUPPRESSED -> suppressedMessageIds += payload.messageId
                NotificationDispatchOutcome.FAILED -> failedMessageIds += payload.messageId
            }
        }

        // Failed posts are reported as retryable, kept apart from posted and suppressed ones.
        dataCoordinator.finalizeNotificationDeliveries(
            accountId = accountId,
            postedMessageIds = postedMessageIds,
            suppressedMessageIds = suppressedMessageIds,
            retryableFailureMessageIds = failedMessageIds,
        )
        // Counts reserved payloads, not posted ones: 10 reserved with 2 failures still returns 10.
        return payloads.size
    }

    companion object {
        private const val DEFAULT_NOTIFICATION_LIMIT = 10
    }
}
