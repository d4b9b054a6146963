/*
 * Carries one sync batch: a nullable state string, a range flag, and created, updated and deleted
 * ids.
 */
package no_org.com.emailchat.services.exchange

data class EwsSyncFolderItemsResult(
    val syncState: String?,
    val includesLastItemInRange: Boolean,
    val createdItemIds: List<EwsItemIdentifier>,
    val updatedItemIds: List<EwsItemIdentifier>,
    val deletedItemIds: List<String>
)
