/*
 * Holds a message's text and HTML bodies, each optional, plus its attachment metadata.
 */
package no_org.com.emailchat.services

data class ParsedMessage(
    val textBody: String? = null,
    val htmlBody: String? = null,
    val attachmentMetadata: List<AttachmentMetadataInfo> = emptyList(),
)
