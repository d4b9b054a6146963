/*
 * Declares suspending operations on one watch connection: usability and IDLE support checks, NOOP
 * or timed IDLE returning event lists, and disconnect.
 */
package no_org.com.emailchat.services

interface MailboxWatchSession {
    suspend fun isUsable(): Boolean
    suspend fun supportsIdle(): Boolean
    suspend fun noop(mailbox: String): List<ImapWatchEvent>
    suspend fun idle(mailbox: String, timeoutMillis: Long): List<ImapWatchEvent>
    suspend fun disconnect()
}
