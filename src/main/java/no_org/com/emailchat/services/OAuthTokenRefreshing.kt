/*
 * Contract for trading a refresh token for a new OAuthTokenSet from a provider.
 */
package no_org.com.emailchat.services

interface OAuthTokenRefreshing {
    suspend fun refreshAccessToken(
        providerMetadata: OAuthProviderMetadata,
        refreshToken: String,
        fallbackScopes: List<String>,
    ): OAuthTokenSet
}
