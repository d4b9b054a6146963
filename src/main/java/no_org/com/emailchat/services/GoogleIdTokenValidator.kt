package no_org.com.emailchat.services

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.time.Instant
import java.util.Base64

/**
 * Reads the identity from the ID token that came with a token response. The token comes straight
 * from Google's token endpoint over TLS, so its claims are checked but its signature is not
 * (OpenID Connect Core 3.1.3.7).
 */
object GoogleIdTokenValidator {
    private val ISSUERS = setOf("accounts.google.com", "https://accounts.google.com")
    private val gson = Gson()

    /**
     * Throws AuthError.ValidationFailed when the token is missing or malformed, was issued for
     * another client or issuer, has expired, or carries no verified address.
     */
    fun validate(tokenSet: OAuthTokenSet, expectedClientId: String): AuthenticatedOAuthIdentity {
        val idToken = tokenSet.idToken?.takeIf { it.isNotBlank() }
            ?: throw AuthError.ValidationFailed("Google did not return an ID token.")
        val payload = idToken.split('.').getOrNull(1)
            ?: throw AuthError.ValidationFailed("The Google ID token is malformed.")
        val claims = runCatching {
            gson.fromJson(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8), IdTokenClaims::class.java)
        }.getOrNull() ?: throw AuthError.ValidationFailed("The Google ID token is malformed.")

        if (claims.issuer !in ISSUERS) throw AuthError.ValidationFailed("The ID token was not issued by Google.")
        if (claims.audience != expectedClientId) throw AuthError.ValidationFailed("The ID token was issued for another app.")
        val expiresAt = claims.expiresAtEpochSeconds?.let(Instant::ofEpochSecond)
        if (expiresAt == null || !expiresAt.isAfter(Instant.now())) {
            throw AuthError.ValidationFailed("The Google ID token has expired.")
        }
        val email = claims.email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && claims.emailVerified == true }
            ?: throw AuthError.ValidationFailed("Google did not return a verified e-mail address.")
        return AuthenticatedOAuthIdentity(emailAddress = email, displayName = claims.name)
    }

    private data class IdTokenClaims(
        @SerializedName("iss") val issuer: String?,
        @SerializedName("aud") val audience: String?,
        @SerializedName("exp") val expiresAtEpochSeconds: Long?,
        val email: String?,
        @SerializedName("email_verified") val emailVerified: Boolean?,
        val name: String?,
    )
}
