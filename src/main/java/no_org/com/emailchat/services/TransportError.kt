/*
 * Sealed hierarchy of transport failures that callers can match exhaustively; each subclass fixes
 * or builds its own message.
 */
package no_org.com.emailchat.services

internal sealed class TransportError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class InvalidResponse(message: String) : TransportError(message, null)
    class AuthenticationFailed(message: String) : TransportError(message, null)
    class NotConnected : TransportError("Not connected to the server.", null)
    /**
     * Uses the cause's localized message when it has one, otherwise the generic text.
     */
    class ConnectionFailed(cause: Throwable? = null) : TransportError(cause?.localizedMessage ?: "Connection failed.", cause)
    class ParseError(message: String) : TransportError(message, null)
}
