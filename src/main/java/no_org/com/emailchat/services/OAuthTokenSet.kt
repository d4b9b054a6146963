/*
 * Result of a token request: only accessToken is required, the type defaults to Bearer and granted
 * scopes default to empty.
 */
package no_org.com.emailchat.services

import java.time.Instant

data class OAuthTokenSet(
    val accessToken: String,
    val refreshToken: String? = null,
    val idToken: String? = null,
    val expiresAt: Instant? = null,
    val tokenType: String = "Bearer",
    val grantedScopes: List<String> = emptyList(),
)
