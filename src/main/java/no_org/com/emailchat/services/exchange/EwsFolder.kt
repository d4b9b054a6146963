package no_org.com.emailchat.services.exchange

/**
 * # EwsFolder
 *
 * Generic EWS folder representation.
 */
data class EwsFolder(
    val id: String,
    val changeKey: String? = null,
    val parentFolderId: String? = null,
    val displayName: String,
    val folderClass: String? = null,
    val totalCount: Int? = null,
    val unreadCount: Int? = null,
    val childFolderCount: Int? = null,
)
