/*
 * Sealed exceptions for the Exchange Web Services transport; each case builds its own message and
 * passes it to Exception, so callers get both a typed case and readable text.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.TransportAuthScheme

/**
 * # EwsError
 *
 * Typed errors for the Exchange Web Services transport.
 */
sealed class EwsError(message: String) : Exception(message) {

    /**
     * Cases without data are singleton objects, matched by identity.
     */
    object InvalidEndpoint :
        EwsError("The Exchange endpoint URL is invalid.")

    data class UnsupportedAuthScheme(val scheme: TransportAuthScheme) :
        EwsError("The Exchange auth scheme is not supported: ${scheme.name}")

    /**
     * For example, 503 gives the message "Exchange request failed with HTTP 503."
     */
    data class HttpStatus(val statusCode: Int) :
        EwsError("Exchange request failed with HTTP $statusCode.")

    object CredentialRejected :
        EwsError("Exchange credential rejected.")

    data class SoapFault(val code: String?, val text: String?) :
        EwsError(buildMessage("Exchange SOAP fault", code, text))

    data class ServerError(val code: String?, val text: String?) :
        EwsError(buildMessage("Exchange server error", code, text))

    /**
     * A null delay drops the retry hint; 2.5 reads "Retry after 2.5 seconds."
     */
    data class Throttled(val retryAfterSeconds: Double?) :
        EwsError(
            retryAfterSeconds?.let { "The Exchange server throttled the request. Retry after $it seconds." }
                ?: "The Exchange server throttled the request.",
        )

    data class InvalidResponse(val reason: String) :
        EwsError("The Exchange server returned an invalid response: $reason")

    data class AttachmentDecodingFailed(val attachmentId: String) :
        EwsError("The Exchange attachment could not be decoded: $attachmentId")

    /**
     * The reason becomes the whole message, with no Exchange prefix.
     */
    data class PermanentFailure(val reason: String) : EwsError(reason)
}
