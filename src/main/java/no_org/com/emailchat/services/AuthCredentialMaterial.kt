/*
 * Wraps the secret used to sign in, either a password string or an OAuth token set, and reports
 * which CredentialKind each variant carries so callers can branch on it exhaustively.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.CredentialKind

sealed interface AuthCredentialMaterial {
    val credentialKind: CredentialKind

    data class Password(val value: String) : AuthCredentialMaterial {
        override val credentialKind: CredentialKind = CredentialKind.PASSWORD
    }

    data class OAuth(val tokenSet: OAuthTokenSet) : AuthCredentialMaterial {
        override val credentialKind: CredentialKind = CredentialKind.OAUTH_TOKEN_SET
    }
}
