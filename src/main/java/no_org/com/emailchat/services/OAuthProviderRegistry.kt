/*
 * Builds provider OAuth metadata on demand. metadataFor returns a cached entry if one exists,
 * otherwise builds Gmail's from the lazily loaded configuration and caches it. Every other
 * provider type gets AuthError.ProviderNotSupported.
 */
package no_org.com.emailchat.services

import android.net.Uri
import no_org.com.emailchat.models.ProviderType

object OAuthProviderRegistry {
    /**
     * Loaded on the first cache miss for Gmail, not when the object is first used.
     */
    private val configuration: OAuthConfiguration by lazy { OAuthConfiguration.load() }
    /**
     * Only successful builds are stored, so an unsupported type throws again on every call.
     */
    private val metadataCache = mutableMapOf<ProviderType, OAuthProviderMetadata>()

    fun metadataFor(providerType: ProviderType): OAuthProviderMetadata {
        metadataCache[providerType]?.let { return it }

        val metadata = when (providerType) {
            ProviderType.GMAIL -> gmail(configuration).also {
                metadataCache[providerType] = it
            }

            else -> throw AuthError.ProviderNotSupported("OAuth is only implemented for Gmail.")
        }

        return metadata
    }

    /**
     * Takes the configuration as a parameter and skips the cache. The redirect URI is the
     * configured scheme plus the fixed path, with no host.
     */
    fun gmail(configuration: OAuthConfiguration): OAuthProviderMetadata = OAuthProviderMetadata(
        providerType = ProviderType.GMAIL,
        displayName = "Gmail",
        authorizationEndpoint = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth"),
        tokenEndpoint = Uri.parse("https://oauth2.googleapis.com/token"),
        clientId = configuration.googleAndroidClientId,
        redirectUri = Uri.Builder()
            .scheme(configuration.googleAndroidRedirectScheme)
            .path(GOOGLE_REDIRECT_PATH)
            .build(),
        scopes = listOf("https://mail.google.com/", "openid", "email", "profile"),
        additionalAuthorizationParameters = mapOf("access_type" to "offline"),
        prompt = "consent",
    )

    private const val GOOGLE_REDIRECT_PATH = "/oauth2redirect"
}
