/*
 * Describes one provider's OAuth setup: endpoints, client ID, redirect URI, requested scopes and
 * extra authorization parameters.
 */
package no_org.com.emailchat.services

import android.net.Uri
import no_org.com.emailchat.models.ProviderType

data class OAuthProviderMetadata(
    val providerType: ProviderType,
    val displayName: String,
    val authorizationEndpoint: Uri,
    val tokenEndpoint: Uri,
    val clientId: String,
    val redirectUri: Uri,
    val scopes: List<String>,
    val additionalAuthorizationParameters: Map<String, String>,
    val prompt: String? = null,
) {
    /**
     * Computed once at construction by joining with spaces, e.g. [openid, email] becomes "openid
     * email".
     */
    val scopeString: String = scopes.joinToString(" ")
}
