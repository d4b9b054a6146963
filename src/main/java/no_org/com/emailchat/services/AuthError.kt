/*
 * Defines sign-in failures as a sealed Exception hierarchy, so callers can match every case
 * exhaustively, with messages worded for the user. Most cases carry a fixed message; the rest
 * build it from a supplied string, the conflicting sign-in method, or the rejected authentication
 * schemes.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.TransportAuthScheme

sealed class AuthError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class InvalidEmail : AuthError("Enter a valid email address.")
    class MissingPassword : AuthError("Enter an app password.")
    class ProviderNotSupported(message: String) : AuthError(message)
    class ServerRejected(message: String) : AuthError(message)
    class NetworkUnavailable : AuthError("Network is unavailable.")
    class Cancelled : AuthError("Sign-in was cancelled.")
    class ExchangeOAuthNotSupported : AuthError("Exchange OAuth is not supported yet.")
    class InvalidOAuthState : AuthError("The sign-in flow could not be validated.")
    class InvalidOAuthCallback : AuthError("The sign-in flow returned an invalid callback.")
    class MissingAuthorizationCode : AuthError("The sign-in flow did not return an authorization code.")
    class TokenExpired : AuthError("The authentication token has expired.")
    /**
     * The message names the method the account already uses: true means Google Sign-In, false an
     * app password.
     */
    class AccountMethodConflict(val existingIsOAuth: Boolean) : AuthError(
        if (existingIsOAuth) "Account already added with Google Sign-In." else "Account already added with an app password."
    )
    class ValidationFailed(message: String, cause: Throwable? = null) : AuthError(message, cause)
    class AutodiscoverFailed(val reason: String) : AuthError("Exchange autodiscover failed: $reason")
    /**
     * The schemes are joined comma-separated into the message; the list itself is not kept as a
     * property.
     */
    class UnsupportedExchangeAuth(schemes: List<TransportAuthScheme>) : AuthError(
        "Unsupported Exchange authentication scheme: ${schemes.joinToString()}"
    )
    class ExchangeBootstrapIncomplete(reason: String) : AuthError(reason)
    class OAuthConfigurationInvalid(message: String) : AuthError(message)
}
