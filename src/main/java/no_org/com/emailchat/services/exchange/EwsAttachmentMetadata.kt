/*
 * Describes an attachment without its bytes; content type and size may be absent.
 */
package no_org.com.emailchat.services.exchange

data class EwsAttachmentMetadata(
    val attachmentId: String,
    val name: String,
    val contentType: String? = null,
    val size: Int? = null,
    val isInline: Boolean = false,
    val contentId: String? = null,
)
