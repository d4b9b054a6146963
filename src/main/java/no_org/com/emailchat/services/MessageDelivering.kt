/*
 * Sends one outbound message for an account and returns the outcome, or throws MessagingException
 * or IOException.
 */
package no_org.com.emailchat.services

import jakarta.mail.MessagingException
import java.io.IOException
import no_org.com.emailchat.models.AccountEntity

interface MessageDelivering {
    @Throws(MessagingException::class, IOException::class)
    suspend fun deliver(account: AccountEntity, message: OutboundMessage): MessageDeliveryOutcome
}
