/*
 * Declares suspending mailbox operations that a session offers, namely listing, UID validity,
 * searches, metadata and part fetches, flag changes, moves and appends, most of them taking a
 * mailbox name.
 */
package no_org.com.emailchat.services

interface MailboxReadSession {
    suspend fun isUsable(): Boolean
    suspend fun disconnect()
    suspend fun listMailboxes(): List<MailboxListing>
    suspend fun mailboxUidValidity(mailbox: String): Long?
    suspend fun searchMessagesSinceUid(sinceUid: Int?, mailbox: String): List<Int>
    suspend fun searchMessages(query: ImapSearchQuery, mailbox: String): List<Int>
    suspend fun fetchMessagesMetadataOnly(uids: List<Int>, mailbox: String): List<MessageFetchResult>
    /**
     * The single-message overload keys fetched bytes by part path, and any part may come back as
     * null.
     */
    suspend fun fetchSpecificParts(uid: Int, partPaths: List<String>, mailbox: String): Map<String, ByteArray?>
    /**
     * The batch form nests that same path-to-bytes map under each UID.
     */
    suspend fun fetchSpecificParts(uids: List<Int>, partPaths: List<String>, mailbox: String): Map<Int, Map<String, ByteArray?>>
    suspend fun fetchAttachmentPart(uid: Int, mailbox: String, partPath: String): ByteArray
    suspend fun updateFlags(uids: List<Int>, flags: List<String>, add: Boolean, mailbox: String)
    suspend fun moveMessages(uids: List<Int>, sourceMailbox: String, destinationMailbox: String): Map<Int, Int?>
    suspend fun appendMessage(mailbox: String, messageData: ByteArray, flags: List<String>): Int?
}
