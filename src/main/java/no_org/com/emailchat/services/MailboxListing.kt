package no_org.com.emailchat.services

/**
 * Result of listing mailboxes from a server.
 */
data class MailboxListing(
    /** Server-canonical path used for `SELECT`/fetch (e.g. `INBOX`). */
    val selectableName: String,
    /** Display path for UI (e.g. `Work/Project Alpha`). */
    val displayName: String,
    val isSent: Boolean = false,
    val isTrash: Boolean = false,
    val isSelectable: Boolean = true,
)
