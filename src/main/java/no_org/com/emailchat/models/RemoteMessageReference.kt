/*
 * Identifies a message on the server, either by IMAP UID within a mailbox or by EWS item and
 * folder identifiers.
 */
package no_org.com.emailchat.models

sealed class RemoteMessageReference {
    data class Imap(
        val uid: Int,
        val mailbox: String
    ) : RemoteMessageReference()

    data class Ews(
        val itemId: String,
        val changeKey: String?,
        val folderId: String,
        val folderName: String?
    ) : RemoteMessageReference()
}
