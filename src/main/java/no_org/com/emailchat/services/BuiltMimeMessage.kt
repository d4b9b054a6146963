/*
 * Holds an encoded message payload together with its ID and envelope addresses.
 */
package no_org.com.emailchat.services

data class BuiltMimeMessage(
    val messageId: String,
    val envelopeSender: String,
    val envelopeRecipients: List<String>,
    val payload: ByteArray,
)
