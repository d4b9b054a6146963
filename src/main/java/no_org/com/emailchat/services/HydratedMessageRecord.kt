/*
 * Pairs an email message id with its parsed message.
 */
package no_org.com.emailchat.services

data class HydratedMessageRecord(
    val emailMessageId: String,
    val parsedMessage: ParsedMessage
)
