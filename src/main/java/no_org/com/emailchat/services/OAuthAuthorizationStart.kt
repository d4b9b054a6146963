package no_org.com.emailchat.services

import android.content.Intent
import net.openid.appauth.AuthorizationRequest

/**
 * launchIntent opens the provider's sign-in page; the request is kept to check the state and PKCE
 * verifier of the response.
 */
data class OAuthAuthorizationStart(
    val providerMetadata: OAuthProviderMetadata,
    val loginHint: String,
    val authorizationRequest: AuthorizationRequest,
    val launchIntent: Intent,
)
