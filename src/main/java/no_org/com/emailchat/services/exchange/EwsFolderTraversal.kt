/*
 * Enumerates the folder traversal modes, each carrying its EWS attribute text in raw.
 */
package no_org.com.emailchat.services.exchange

enum class EwsFolderTraversal(val raw: String) {
    SHALLOW("Shallow"),
    DEEP("Deep")
}
