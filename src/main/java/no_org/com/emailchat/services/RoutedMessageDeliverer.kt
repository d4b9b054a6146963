/*
 * Sends one outbound message for an account and turns every result into a MessageDeliveryOutcome.
 * Accounts off the standard SMTP route are handed to the EWS deliverer when they send over EWS,
 * and fail permanently otherwise. On the SMTP path, credentials are resolved, the MIME payload is
 * built, the SMTP client is called and its disposition is mapped to an outcome. An accepted
 * message may also be copied to the IMAP Sent folder on a best-effort basis. Every timestamp comes
 * from the injected clock.
 */
package no_org.com.emailchat.services

import android.util.Log
import java.time.Clock
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.ReceiveTransportType
import no_org.com.emailchat.models.SendTransportType

class RoutedMessageDeliverer(
    private val credentialResolver: CredentialResolver,
    private val mimeBuilder: MimeBuilder,
    private val smtpClient: SmtpClient,
    private val ewsDeliverer: MessageDelivering,
    private val mailboxReadTransport: MailboxReadTransport,
    private val clock: Clock = Clock.systemUTC()
) : MessageDelivering {

    override suspend fun deliver(account: AccountEntity, message: OutboundMessage): MessageDeliveryOutcome {
        if (!account.isStandardMailSmtpRoute()) {
            if (account.sendTransport == SendTransportType.EWS) {
                return ewsDeliverer.deliver(account, message)
            }

            // Routes that are neither SMTP nor EWS end here. messageId is null because no MIME
            // message has been built yet.
            return MessageDeliveryOutcome.PermanentFailure(
                localMessageId = message.localMessageId,
                messageId = null,
                reason = UnsupportedDeliveryRoute(account).message ?: "Unsupported delivery route.",
                attemptedAt = Instant.now(clock)
            )
        }

        // Only TokenExpired is turned into an outcome here. Any other exception from the resolver
        // reaches the caller.
        val credentials = try {
            credentialResolver.resolveForAccount(account)
        } catch (error: AuthError.TokenExpired) {
            return MessageDeliveryOutcome.AuthFailure(
                localMessageId = message.localMessageId,
                messageId = null,
                reason = error.message ?: "OAuth token has expired.",
                attemptedAt = Instant.now(clock)
            )
        }

        // Missing credentials count as an auth problem, not a permanent failure.
        if (credentials == null) {
            return MessageDeliveryOutcome.AuthFailure(
                localMessageId = message.localMessageId,
                messageId = null,
                reason = "No credentials available for account ${account.id}.",
                attemptedAt = Instant.now(clock)
            )
        }

        // Only IllegalArgumentException from the builder becomes a PermanentFailure. From this
        // step onward, outcomes can carry the built messageId.
        val builtMessage = try {
            mimeBuilder.build(message)
        } catch (error: IllegalArgumentException) {
            return MessageDeliveryOutcome.PermanentFailure(
                localMessageId = message.localMessageId,
                messageId = null,
                reason = error.message ?: "Unable to build MIME payload.",
                attemptedAt = Instant.now(clock)
            )
        }

        val result = try {
            smtpClient.deliver(
                SmtpClient.SmtpDeliveryRequest(
                    accountHost = account.smtpHost,
                    accountPort = account.smtpPort,
                    accountPortFallback = account.smtpPortFallback,
                    accountPortOverride = account.smtpPortOverride,
                    authScheme = account.sendAuthScheme,
                    authUsername = credentials.loginUsername,
                    authCredential = credentials.transportCredential,
                    envelopeSender = builtMessage.envelopeSender,
                    envelopeRecipients = builtMessage.envelopeRecipients,
                    payload = builtMessage.payload
                )
            )
        } catch (error: AuthError.ProviderNotSupported) {
            return MessageDeliveryOutcome.PermanentFailure(
                localMessageId = message.localMessageId,
                messageId = builtMessage.messageId,
                reason = error.message ?: "SMTP authentication is unsupported.",
                attemptedAt = Instant.now(clock)
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that the Throwable catch below does not record a
            // cancelled coroutine as a RetryableFailure. This catch must stay ahead of that one.
            throw error
        } catch (error: Throwable) {
            // Any other exception, such as a network error, is treated as worth retrying.
            return MessageDeliveryOutcome.RetryableFailure(
                localMessageId = message.localMessageId,
                messageId = builtMessage.messageId,
                reason = error.message ?: "SMTP delivery failed.",
                attemptedAt = Instant.now(clock)
            )
        }

        // All four disposition branches share this one timestamp. It is taken before the
        // Sent-folder append, so Delivered does not include IMAP time.
        val outcomeTime = Instant.now(clock)
        return when (result.disposition) {
            SmtpClient.SmtpDeliveryDisposition.ACCEPTED -> {
                // The Sent copy is written only for IMAP-receiving accounts whose message has a
                // null emailChatType.
                if (account.receiveTransport == ReceiveTransportType.IMAP &&
                    message.emailChatType == null
                ) {
                    // appendToSent swallows its own errors, so an accepted message is still
                    // reported as Delivered.
                    appendToSent(account, credentials.transportCredential, builtMessage.payload)
                }
                MessageDeliveryOutcome.Delivered(
                    localMessageId = message.localMessageId,
                    messageId = builtMessage.messageId,
                    attemptedAt = outcomeTime
                )
            }

            SmtpClient.SmtpDeliveryDisposition.RETRYABLE_FAILURE -> MessageDeliveryOutcome.RetryableFailure(
                localMessageId = message.localMessageId,
                messageId = builtMessage.messageId,
                reason = result.reason,
                attemptedAt = outcomeTime
            )

            SmtpClient.SmtpDeliveryDisposition.AUTH_FAILURE -> MessageDeliveryOutcome.AuthFailure(
                localMessageId = message.localMessageId,
                messageId = builtMessage.messageId,
                reason = result.reason,
                attemptedAt = outcomeTime
            )

            SmtpClient.SmtpDeliveryDisposition.PERMANENT_FAILURE -> MessageDeliveryOutcome.PermanentFailure(
                localMessageId = message.localMessageId,
                messageId = builtMessage.messageId,
                reason = result.reason,
                attemptedAt = outcomeTime
            )
        }
    }

    private suspend fun appendToSent(
        account: AccountEntity,
        credential: String,
        payload: ByteArray
    ) {
        // The folder is chosen in order: the account's sentFolderName, then the provider's known
        // path, then the literal "Sent".
        val sentFolder = account.sentFolderName
            ?: KnownProviders.knownSentFolderPath(account.providerType)
            ?: "Sent"

        // lease is declared outside the try so that finally releases it only if acquire returned
        // one.
        var lease: MailboxReadLease? = null
        try {
            lease = mailboxReadTransport.acquire(account, credential)
            // The copy is stored with the \Seen flag, so it appears already read.
            lease.session.appendMessage(sentFolder, payload, listOf("\\Seen"))
        } catch (e: Throwable) {
            // Failures are only logged and never rethrown, which keeps the append from affecting
            // the delivery outcome.
            Log.w(TAG, "Failed to append sent message to IMAP for ${account.id}: ${e.message}")
        } finally {
            lease?.let { mailboxReadTransport.release(it) }
        }
    }

    private companion object {
        const val TAG = "EmailChatOutbox"
    }
}
