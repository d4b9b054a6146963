/*
 * Bundles a conversation page's header and rows with an optional oldest cursor and an
 * older-messages flag.
 */
package no_org.com.emailchat.services

data class ConversationPageSnapshot(
    val header: ConversationHeaderSnapshot,
    val rows: List<ConversationRowSnapshot>,
    val oldestCursor: ConversationPageCursor?,
    val hasOlderMessages: Boolean
)
