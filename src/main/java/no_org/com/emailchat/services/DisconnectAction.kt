/*
 * Closes the session's selected folder and store, clearing the selection state in between.
 */
package no_org.com.emailchat.services

internal class DisconnectAction(private val session: ImapConnectionManager.AngusImapSession) {
    suspend fun execute(): Result<Unit> = runCatching {
        // A failure while closing the folder is ignored, so the store still gets closed.
        runCatching { session.selectedFolder?.close(false) }
        session.selectedFolder = null
        session.selectedMailboxName = null
        session.store.close()
    }
}
