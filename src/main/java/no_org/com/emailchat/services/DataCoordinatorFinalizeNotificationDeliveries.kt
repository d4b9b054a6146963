package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.NotificationDeliveryState

/**
 * Applies the dispatch outcome to the notification reservations.
 * Posted and suppressed messages are marked with their delivery state; retryable failures
 * have their reservation cleared.
 */
internal suspend fun DataCoordinator.finalizeNotificationDeliveries(
    postedMessageIds: List<UUID>,
    accountId: UUID,
    suppressedMessageIds: List<UUID>,
    retryableFailureMessageIds: List<UUID>,
) {
    // An empty list skips its DAO call, so no query runs with an empty id set.
    if (postedMessageIds.isNotEmpty()) {
        database.messageDao().updateReservedNotificationDeliveries(
            messageIds = postedMessageIds,
            accountId = accountId,
            state = NotificationDeliveryState.POSTED,
        )
    }
    if (suppressedMessageIds.isNotEmpty()) {
        database.messageDao().updateReservedNotificationDeliveries(
            messageIds = suppressedMessageIds,
            accountId = accountId,
            state = NotificationDeliveryState.SUPPRESSED,
        )
    }
    // Retryable failures get no final state; only their reservation is cleared, and every update
    // is limited to accountId.
    if (retryableFailureMessageIds.isNotEmpty()) {
        database.messageDao().clearReservedNotificationDeliveries(
            messageIds = retryableFailureMessageIds,
            accountId = accountId,
        )
    }
}
