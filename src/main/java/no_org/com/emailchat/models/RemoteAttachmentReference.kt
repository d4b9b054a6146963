/*
 * Locates an attachment on the server, with one variant per protocol; the IMAP variant uses the
 * message uid, mailbox and part path.
 */
package no_org.com.emailchat.models

sealed class RemoteAttachmentReference {
    data class Imap(
        val uid: Int,
        val mailbox: String,
        val partPath: String,
        val encoding: String?
    ) : RemoteAttachmentReference()

    /**
     * EWS addresses it by item and attachment ids.
     */
    data class Ews(
        val itemId: String,
        val attachmentId: String,
        val fileName: String,
        val contentType: String
    ) : RemoteAttachmentReference()
}
