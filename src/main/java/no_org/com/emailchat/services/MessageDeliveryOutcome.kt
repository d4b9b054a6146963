/*
 * Models the result of one delivery attempt as one of four closed cases, each carrying a local
 * UUID and attempt time, so a when over it needs no else branch.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

sealed class MessageDeliveryOutcome {

    /**
     * Only this case requires a non-null messageId; every failure case allows null.
     */
    data class Delivered(
        val localMessageId: UUID,
        val messageId: String,
        val attemptedAt: Instant
    ) : MessageDeliveryOutcome()

    data class RetryableFailure(
        val localMessageId: UUID,
        val messageId: String?,
        val reason: String,
        val attemptedAt: Instant
    ) : MessageDeliveryOutcome()

    data class PermanentFailure(
        val localMessageId: UUID,
        val messageId: String?,
        val reason: String,
        val attemptedAt: Instant
    ) : MessageDeliveryOutcome()

    data class AuthFailure(
        val localMessageId: UUID,
        val messageId: String?,
        val reason: String,
        val attemptedAt: Instant
    ) : MessageDeliveryOutcome()
}
