/*
 * Checks a draft account's settings by contacting the IMAP server first and then the SMTP server
 * only if that succeeds. It returns the sent folder name that the IMAP check reports. A failure in
 * either step surfaces as AuthError.ValidationFailed, with a message that names the protocol that
 * failed.
 */
package no_org.com.emailchat.services

import android.util.Log

class ImapSmtpAccountConnectivityValidator(
    private val imapConnectionManager: ImapConnectionManager,
    private val smtpClient: SmtpClient,
) : AccountConnectivityValidator {
    override suspend fun validateConnectivity(draft: AuthSessionDraft): AccountConnectivityValidationResult {
        Log.d(TAG, "Starting IMAP+SMTP connectivity validation host=${draft.providerConfig.imapHost}:${draft.providerConfig.imapPort}")
        val sentFolderName =
            try {
                // Any exception here, whatever its type, is wrapped. The message falls back to the
                // exception's class name when it has none.
                imapConnectionManager.validateConnectivity(draft)
            } catch (exc: Exception) {
                Log.e(TAG, "IMAP validation failed", exc)
                throw AuthError.ValidationFailed("IMAP connection failed: ${exc.message ?: exc::class.java.simpleName}", exc)
            }

        Log.d(TAG, "IMAP validation succeeded sentFolderName=$sentFolderName")

        // ValidationFailed from SMTP is rethrown unchanged so it keeps its own message. Other
        // exceptions get the "SMTP connection failed" wrapper.
        try {
            smtpClient.validateConnectivity(draft)
        } catch (exc: AuthError.ValidationFailed) {
            Log.e(TAG, "SMTP validation failed", exc)
            throw exc
        } catch (exc: Exception) {
            Log.e(TAG, "SMTP validation failed", exc)
            throw AuthError.ValidationFailed("SMTP connection failed: ${exc.message ?: exc::class.java.simpleName}", exc)
        }
        Log.d(TAG, "SMTP validation succeeded")

        return AccountConnectivityValidationResult(sentFolderName = sentFolderName)
    }

    private companion object {
        private const val TAG = "EmailChatAuth"
    }
}
