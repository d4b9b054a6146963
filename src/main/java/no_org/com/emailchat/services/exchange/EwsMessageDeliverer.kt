/*
 * Sends an outbound message through Exchange Web Services in one attempt and turns every expected
 * failure into a MessageDeliveryOutcome instead of throwing. The steps run in a fixed order:
 * resolve the account's credentials, build the MIME payload, then call createItem with a
 * send-and-save-copy disposition. A failure at each step maps to an outcome kind: missing or
 * expired credentials give AuthFailure, a payload that cannot be built gives PermanentFailure, and
 * send errors are sorted by EwsError type. Every attemptedAt timestamp comes from the injected
 * clock, so a fixed clock gives repeatable results.
 */
package no_org.com.emailchat.services.exchange

import jakarta.mail.MessagingException
import java.io.IOException
import java.time.Clock
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.services.AuthError
import no_org.com.emailchat.services.BuiltMimeMessage
import no_org.com.emailchat.services.CredentialResolver
import no_org.com.emailchat.services.MessageDelivering
import no_org.com.emailchat.services.MessageDeliveryOutcome
import no_org.com.emailchat.services.MimeBuilder
import no_org.com.emailchat.services.OutboundMessage

/**
 * EWS transport deliverer implementing [MessageDelivering].
 *
 *  - single public [deliver] surface returning [MessageDeliveryOutcome]
 *  - simple single-attempt path
 *  - credential problems surface as [MessageDeliveryOutcome.AuthFailure]
 */
class EwsMessageDeliverer(
    private val ewsClient: EwsClientApi,
    private val credentialResolver: CredentialResolver,
    private val mimeBuilder: MimeBuilder,
    private val clock: Clock = Clock.systemUTC()
) : MessageDelivering {

    /**
     * Only TokenExpired from the resolver and IllegalArgumentException from the builder are turned
     * into outcomes here; any other exception from those two steps leaves deliver uncaught.
     */
    @Throws(MessagingException::class, IOException::class)
    override suspend fun deliver(account: AccountEntity, message: OutboundMessage): MessageDeliveryOutcome {
        // Outcomes returned before the MIME build have a null messageId, because no Message-ID
        // exists yet.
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
        // A null result means the account has no credentials, so nothing is sent.
        if (credentials == null) {
            return MessageDeliveryOutcome.AuthFailure(
                localMessageId = message.localMessageId,
                messageId = null,
                reason = "No credentials available for account ${account.id}.",
                attemptedAt = Instant.now(clock)
            )
        }

        // An IllegalArgumentException is treated as permanent, since the same input would fail
        // again on a retry.
        val payload: BuiltMimeMessage = try {
            mimeBuilder.build(message)
        } catch (error: IllegalArgumentException) {
            return MessageDeliveryOutcome.PermanentFailure(
                localMessageId = message.localMessageId,
                messageId = null,
                reason = error.message ?: "Unable to build MIME payload.",
                attemptedAt = Instant.now(clock)
            )
        }

        // The first matching catch wins, so CredentialRejected and PermanentFailure must stay
        // above the general EwsError clause or they would be reported as retryable.
        return try {
            ewsClient.createItem(
                account = account,
                credential = credentials.transportCredential,
                messageData = payload.payload,
                messageDisposition = EwsMessageDisposition.SEND_AND_SAVE_COPY
            )
            // The Message-ID recorded on success is the one the builder generated, not a value
            // Exchange returned.
            MessageDeliveryOutcome.Delivered(
                localMessageId = message.localMessageId,
                messageId = payload.messageId,
                attemptedAt = Instant.now(clock)
            )
        } catch (error: EwsError.CredentialRejected) {
            // messageId holds the built Message-ID even on failure, because the send may
            // already have been attempted.
            MessageDeliveryOutcome.AuthFailure(
                localMessageId = message.localMessageId,
                messageId = payload.messageId,
                reason = error.message ?: "Exchange rejected credentials.",
                attemptedAt = Instant.now(clock)
            )
        } catch (error: EwsError.PermanentFailure) {
            // PermanentFailure tells the caller not to retry this message.
            MessageDeliveryOutcome.PermanentFailure(
                localMessageId = message.localMessageId,
                messageId = payload.messageId,
                reason = error.message ?: "Exchange permanent delivery failure.",
                attemptedAt = Instant.now(clock)
            )
        } catch (error: EwsError) {
            // An EwsError that is neither a credential rejection nor a permanent failure, such as
            // a timeout, is reported as retryable.
            MessageDeliveryOutcome.RetryableFailure(
                localMessageId = message.localMessageId,
                messageId = payload.messageId,
                reason = error.message ?: "Exchange delivery failed.",
                attemptedAt = Instant.now(clock)
            )
        } catch (error: CancellationException) {
            // Rethrown before the Throwable catch so that coroutine cancellation propagates
            // instead of being recorded as a retryable failure.
            throw error
        } catch (error: Throwable) {
            // Any other error except cancellation, including non-EWS ones, is treated as retryable.
            MessageDeliveryOutcome.RetryableFailure(
                localMessageId = message.localMessageId,
                messageId = payload.messageId,
                reason = error.message ?: "Exchange delivery failed.",
                attemptedAt = Instant.now(clock)
            )
        }
    }
}
