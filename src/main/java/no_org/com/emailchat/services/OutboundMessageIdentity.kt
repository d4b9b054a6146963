/*
 * Builds an angle-bracketed email Message-ID from a UUID, the date's epoch seconds and the
 * sender's domain.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.util.UUID

object OutboundMessageIdentity {
    fun generateMessageId(
        senderEmail: String,
        date: Instant,
        randomId: UUID = UUID.randomUUID(),
    ): String {
        val domainPart = senderEmail.substringAfter("@", "").trim().lowercase()
        val domain = if (domainPart.isBlank()) "emailchat.local" else domainPart
        val epochSeconds = date.epochSecond
        return "<$randomId-$epochSeconds@$domain>"
    }
}
