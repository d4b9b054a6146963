/*
 * Declares the suspending calls made against an Exchange Web Services server, each taking the
 * account and a credential string. Folders are addressed through EwsFolderTarget and items through
 * EwsItemIdentifier. The calls fall into three groups: folder calls look up or list folders; item
 * calls page, sync or fetch messages; the rest create messages, fetch attachment bytes, set read
 * state and move items.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity

interface EwsClientApi {
    /**
     * Lists folders below parentFolder, using SHALLOW traversal unless the caller passes another.
     */
    suspend fun findFolders(
        account: AccountEntity,
        credential: String,
        parentFolder: EwsFolderTarget,
        traversal: EwsFolderTraversal = EwsFolderTraversal.SHALLOW,
    ): List<EwsFolder>

    /**
     * Returns null when no folder comes back for the given target.
     */
    suspend fun getFolder(
        account: AccountEntity,
        credential: String,
        folderId: EwsFolderTarget,
    ): EwsFolder?

    suspend fun getFolders(
        account: AccountEntity,
        credential: String,
        folderIds: List<EwsFolderTarget>,
    ): List<EwsFolder>

    /**
     * Fetches one page of a folder's items. The page starts at offset and holds at most
     * maxEntries, which defaults to 100.
     */
    suspend fun findItems(
        account: AccountEntity,
        credential: String,
        folder: EwsFolderTarget,
        offset: Int = 0,
        maxEntries: Int = 100,
    ): EwsFindItemsResult

    /**
     * Incremental sync: syncState is nullable so a first call can pass none. Each call asks for at
     * most maxChangesReturned changes, 256 by default.
     */
    suspend fun syncFolderItems(
        account: AccountEntity,
        credential: String,
        folder: EwsFolderTarget,
        syncState: String?,
        maxChangesReturned: Int = 256,
    ): EwsSyncFolderItemsResult

    suspend fun getItems(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        includeBody: Boolean,
        includeInternetHeaders: Boolean,
    ): List<EwsMessageItem>

    /**
     * Stores raw messageData as a new item, with the disposition passed through as a plain string.
     * The new item's identifier may be null.
     */
    suspend fun createItem(
        account: AccountEntity,
        credential: String,
        messageData: ByteArray,
        messageDisposition: String,
    ): EwsItemIdentifier?

    suspend fun getAttachments(
        account: AccountEntity,
        credential: String,
        attachmentIds: List<String>,
    ): List<EwsAttachmentContent>

    /**
     * Sets every listed item to read when isRead is true, or unread when false.
     */
    suspend fun updateReadState(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        isRead: Boolean,
    )

    /**
     * Moves all listed items into one destination folder and returns nothing.
     */
    suspend fun moveItems(
        account: AccountEntity,
        credential: String,
        itemIds: List<EwsItemIdentifier>,
        destination: EwsFolderTarget,
    )
}
