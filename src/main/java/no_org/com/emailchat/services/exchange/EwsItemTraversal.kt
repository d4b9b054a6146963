/*
 * Enumerates the item traversal modes, each carrying its EWS attribute text in raw.
 */
package no_org.com.emailchat.services.exchange

enum class EwsItemTraversal(val raw: String) {
    SHALLOW("Shallow"),
    SOFT_DELETED("SoftDeleted"),
    ASSOCIATED("Associated")
}
