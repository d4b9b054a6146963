/*
 * Checks a draft's IMAP settings by connecting, opening and closing INBOX, and listing the
 * mailboxes. It returns the sent-folder path it detects, or the provider's known default. The
 * session is disconnected in every case, even when a step throws.
 */
package no_org.com.emailchat.services

import android.util.Log

class ValidateConnectivityAction(
    private val draft: AuthSessionDraft,
    private val manager: ImapConnectionManager,
) {
    suspend fun execute(): String? {
        Log.d(
            "EmailChatIMAP",
            "Starting IMAP connectivity validation host=${draft.providerConfig.imapHost}:${draft.providerConfig.imapPort} authScheme=${draft.providerConfig.receiveAuthScheme}"
        )
        manager.validateSupportedScheme(draft.providerConfig.receiveAuthScheme)
        // Logs in with the email address when no separate login username is set.
        val session = manager.connect(
            draft.providerConfig.imapHost,
            draft.providerConfig.imapPort,
            draft.imapUseTls,
            draft.providerConfig.receiveAuthScheme,
            draft.loginUsername ?: draft.emailAddress,
            draft.transportCredential,
        )
        return try {
            val inbox = session.openFolder("INBOX")
            inbox.close(false)
            val mailboxes = session.listMailboxes()
            // A detected folder takes priority over the known path; if both are null, the result
            // is null.
            val detectedFolder = manager.detectSentFolder(mailboxes, draft.providerConfig.providerType)
                ?: KnownProviders.knownSentFolderPath(draft.providerConfig.providerType)
            Log.d(
                "EmailChatIMAP",
                "Detected sent folder sentFolderName=$detectedFolder"
            )
            detectedFolder
        } finally {
            session.disconnect()
        }
    }
}
