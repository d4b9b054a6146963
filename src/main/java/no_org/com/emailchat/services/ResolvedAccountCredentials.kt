/*
 * Holds the credentials resolved for one account and picks the string handed to the transport by
 * credential kind, yielding an empty string when the password or token is missing.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.CredentialKind

data class ResolvedAccountCredentials(
    val accountId: UUID,
    val credentialKind: CredentialKind,
    val loginUsername: String,
    val password: String? = null,
    val oauthTokenSet: OAuthTokenSet? = null,
) {
    val transportCredential: String
        get() = when (credentialKind) {
            CredentialKind.PASSWORD -> password.orEmpty()
            CredentialKind.OAUTH_TOKEN_SET -> oauthTokenSet?.accessToken.orEmpty()
        }
}
