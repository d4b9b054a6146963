package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity

/**
 * Real [ExchangeFolderDiscoveryApi].
 *
 * ## Contract
 *
 * 1. For each of EWS's four well-known folder kinds — [EwsDistinguishedFolderId.INBOX],
 *    [EwsDistinguishedFolderId.SENT_ITEMS], [EwsDistinguishedFolderId.DELETED_ITEMS],
 *    [EwsDistinguishedFolderId.DRAFTS] — call [EwsClientApi.getFolder] by
 *    [EwsFolderTarget.Distinguished]. A [no_org.com.emailchat.services.exchange.EwsError.ServerError]
 *    or a [no_org.com.emailchat.services.exchange.EwsError.SoapFault] marks the folder **absent for
 *    that account** rather than aborting discovery. Non-`null` results fill the
 *    [ExchangeFolderMap.canonical] slot for that id.
 * 2. Call [EwsClientApi.findFolders] with [EwsFolderTarget.Distinguished]([EwsDistinguishedFolderId.MSG_FOLDER_ROOT])
 *    and [EwsFolderTraversal.DEEP]: this is the account's entire folder tree.
 * 3. The four canonical folders ALSO appear in that deep tree. Because step 1 already captured
 *    them, the [ExchangeFolderMap.additionalMailFolders] tail is filtered to mail folders (`folderClass`
 *    starting `IPF.Note`; `folderClass == null` is treated as mail) whose [EwsFolder.id] is NOT
 *    among the canonical ids found in step 1. The survivors are sorted case-insensitively by
 *    `displayName`.
 *
 * Errors from [EwsClientApi.findFolders] propagate unchanged.
 */
class ExchangeFolderDiscovery(
    private val ewsClient: EwsClientApi,
) : ExchangeFolderDiscoveryApi {

    override suspend fun discover(account: AccountEntity, credential: String): ExchangeFolderMap {
        val byDistinguishedId = mutableMapOf<EwsDistinguishedFolderId, EwsFolder>()
        for (id in CANONICAL_IDS) {
            // Only these two errors mean the folder is absent. Any other exception aborts
            // discovery.
            val folder = try {
                ewsClient.getFolder(
                    account, credential, folderId = EwsFolderTarget.Distinguished(id),
                )
            } catch (e: EwsError.ServerError) {
                // Folder absent for this account; leave the slot empty and keep discovering.
                null
            } catch (e: EwsError.SoapFault) {
                // Same: a missing folder must not abort discovery.
                null
            }
            // A null result is treated like an absent folder, so the map may hold fewer than four
            // entries.
            if (folder != null) {
                byDistinguishedId[id] = folder
            }
        }

        val deepTree = ewsClient.findFolders(
            account, credential,
            parentFolder = EwsFolderTarget.Distinguished(EwsDistinguishedFolderId.MSG_FOLDER_ROOT),
            traversal = EwsFolderTraversal.DEEP,
        )
        // Only canonical folders actually fetched in step 1 are excluded. A canonical folder whose
        // lookup failed stays in the deep-tree list.
        val canonicalIds = byDistinguishedId.values.map { it.id }.toHashSet()
        val allFolderPaths = deepTree
            .filter { folder -> folder.id !in canonicalIds && folder.isMailFolder() }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName })

        return ExchangeFolderMap(canonical = byDistinguishedId, additionalMailFolders = allFolderPaths)
    }

    private fun EwsFolder.isMailFolder(): Boolean {
        // Matching is a case-insensitive prefix, so "ipf.note" and subclasses such as "IPF.Note.X"
        // count as mail.
        val cls = folderClass ?: return true
        return cls.startsWith("IPF.Note", ignoreCase = true)
    }

    private companion object {
        val CANONICAL_IDS = listOf(
            EwsDistinguishedFolderId.INBOX,
            EwsDistinguishedFolderId.SENT_ITEMS,
            EwsDistinguishedFolderId.DELETED_ITEMS,
            EwsDistinguishedFolderId.DRAFTS,
        )
    }
}
