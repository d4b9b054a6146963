package no_org.com.emailchat.services

import no_org.com.emailchat.models.ExchangeBootstrapMetadata
import no_org.com.emailchat.models.ProviderConfig

data class AuthSessionDraft(
    val emailAddress: String,
    val displayName: String,
    val resolvedProfile: ResolvedAccountProfile,
    val exchangeMetadata: ExchangeBootstrapMetadata? = null,
    val credentialMaterial: AuthCredentialMaterial,
    val loginUsername: String? = null
) {
    /**
     * Rebuilt from resolvedProfile on every read and never cached.
     */
    val providerConfig: ProviderConfig
        get() = resolvedProfile.asProviderConfig()

    /**
     * TLS as the account's IMAP session uses it (ImapConnectionManager.createSession): implicit
     * TLS on port 993 when the profile asks for TLS, plain IMAP on any other port.
     */
    val imapUseTls: Boolean
        get() = providerConfig.useTLS && providerConfig.imapPort == 993

    /**
     * Password material is sent as is, while OAuth sends only its access token.
     */
    val transportCredential: String
        get() = when (credentialMaterial) {
            is AuthCredentialMaterial.Password -> credentialMaterial.value
            is AuthCredentialMaterial.OAuth -> credentialMaterial.tokenSet.accessToken
        }
}
