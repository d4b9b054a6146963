/*
 * One page of found messages plus its paging state; offset and total may be null.
 */
package no_org.com.emailchat.services.exchange

data class EwsFindItemsResult(
    val items: List<EwsMessageItem>,
    val includesLastItemInRange: Boolean,
    val indexedPagingOffset: Int? = null,
    val totalItemsInView: Int? = null,
)
