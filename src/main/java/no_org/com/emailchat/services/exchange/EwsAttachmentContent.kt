/*
 * Holds one fetched attachment together with its raw bytes. It overrides equality and hashing
 * because a data class would otherwise compare the ByteArray by reference, so two copies of the
 * same attachment would not be equal.
 */
package no_org.com.emailchat.services.exchange

data class EwsAttachmentContent(
    val attachmentId: String,
    val name: String,
    val contentType: String? = null,
    val content: ByteArray,
    val isInline: Boolean = false,
    val contentId: String? = null,
) {
    // Compares the attachment bytes by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EwsAttachmentContent) return false
        return attachmentId == other.attachmentId &&
            name == other.name &&
            contentType == other.contentType &&
            content.contentEquals(other.content) &&
            isInline == other.isInline &&
            contentId == other.contentId
    }

    /**
     * Uses the usual multiply-by-31 chain over every field, with contentHashCode for the bytes and
     * 0 for null strings. This keeps it consistent with equals, so equal byte contents give equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = attachmentId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (contentType?.hashCode() ?: 0)
        result = 31 * result + content.contentHashCode()
        result = 31 * result + isInline.hashCode()
        result = 31 * result + (contentId?.hashCode() ?: 0)
        return result
    }
}
