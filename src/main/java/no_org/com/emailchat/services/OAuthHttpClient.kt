/*
 * Performs OAuth token endpoint calls over OkHttp for the authorization-code grant (with a PKCE
 * code verifier) and the refresh-token grant, and turns each reply into an OAuthTokenSet or an
 * AuthError. Both public grant methods build a form body and hand it to performTokenRequest, which
 * posts it, sends non-success replies to classifyTokenFailure and successful ones to
 * decodeTokenSuccessResponse. Fallback scopes and a fallback refresh token fill in fields the
 * server leaves out. Expiry times are computed from the injected Clock, not from the system time
 * directly.
 */
package no_org.com.emailchat.services

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.time.Clock
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class OAuthHttpClient(
    private val httpClient: OkHttpClient,
    private val gson: Gson = Gson(),
    private val clock: Clock = Clock.systemUTC()
) : OAuthTokenRefreshing {
    /**
     * Passes no fallback refresh token, so the resulting set has a refresh token only if the
     * server sends one.
     */
    suspend fun exchangeAuthorizationCode(
        providerMetadata: OAuthProviderMetadata,
        authorizationCode: String,
        redirectUri: String,
        codeVerifier: String,
        fallbackScopes: List<String>
    ): OAuthTokenSet {
        val body = FormBody.Builder()
            .add("client_id", providerMetadata.clientId)
            .add("grant_type", "authorization_code")
            .add("code", authorizationCode)
            .add("redirect_uri", redirectUri)
            .add("code_verifier", codeVerifier)
            .build()

        return performTokenRequest(
            providerMetadata = providerMetadata,
            formBody = body,
            fallbackScopes = fallbackScopes.ifEmpty { providerMetadata.scopes },
            fallbackRefreshToken = null
        )
    }

    /**
     * The current refresh token is the fallback, so if the server omits a new one the existing
     * token stays in the returned set.
     */
    override suspend fun refreshAccessToken(
        providerMetadata: OAuthProviderMetadata,
        refreshToken: String,
        fallbackScopes: List<String>
    ): OAuthTokenSet {
        val body = FormBody.Builder()
            .add("client_id", providerMetadata.clientId)
            .add("grant_type", "refresh_token")
            .add("refresh_token", refreshToken)
            .build()

        return performTokenRequest(
            providerMetadata = providerMetadata,
            formBody = body,
            fallbackScopes = fallbackScopes.ifEmpty { providerMetadata.scopes },
            fallbackRefreshToken = refreshToken
        )
    }

    /**
     * The blocking execute call runs on Dispatchers.IO, so callers may invoke this from any
     * coroutine context.
     */
    private suspend fun performTokenRequest(
        providerMetadata: OAuthProviderMetadata,
        formBody: FormBody,
        fallbackScopes: List<String>,
        fallbackRefreshToken: String?
    ): OAuthTokenSet = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(providerMetadata.tokenEndpoint.toString())
            .header("Accept", "application/json")
            .post(formBody)
            .build()

        try {
            // use closes the response even when a failure is thrown inside the block.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw classifyTokenFailure(response.code, responseBody)
                }
                decodeTokenSuccessResponse(responseBody, fallbackScopes, fallbackRefreshToken)
            }
        } catch (error: AuthError) {
            throw error
        } catch (error: IOException) {
            // The IOException cause is dropped; callers only see that the network was unavailable.
            throw AuthError.NetworkUnavailable()
        } catch (error: Exception) {
            throw AuthError.ValidationFailed("OAuth token request failed.", error)
        }
    }

    internal fun decodeTokenSuccessResponse(
        responseBody: String,
        fallbackScopes: List<String>,
        fallbackRefreshToken: String?
    ): OAuthTokenSet {
        if (responseBody.isBlank()) {
            throw AuthError.ValidationFailed("OAuth token endpoint returned an empty response.")
        }

        val response = try {
            gson.fromJson(responseBody, TokenSuccessResponse::class.java)
        } catch (error: JsonSyntaxException) {
            throw AuthError.ValidationFailed("OAuth token success response was malformed.", error)
        } ?: throw AuthError.ValidationFailed("OAuth token endpoint returned an empty response.")

        // Trimming means a whitespace-only token counts as missing.
        val accessToken = response.accessToken?.trim().orEmpty()
        if (accessToken.isEmpty()) {
            throw AuthError.ValidationFailed("OAuth token endpoint did not return an access token.")
        }

        return OAuthTokenSet(
            accessToken = accessToken,
            refreshToken = response.refreshToken?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackRefreshToken,
            idToken = response.idToken?.trim()?.takeIf { it.isNotEmpty() },
            expiresAt = response.expiresIn?.let { Instant.now(clock).plusSeconds(it.toLong()) },
            tokenType = response.tokenType?.trim()?.takeIf { it.isNotEmpty() } ?: "Bearer",
            grantedScopes = response.scope
                ?.let(::splitScopeValues)
                .orEmpty()
                .ifEmpty { fallbackScopes }
        )
    }

    /**
     * Returns rather than throws; performTokenRequest throws the result. A blank body skips
     * parsing and reports only the status code.
     */
    internal fun classifyTokenFailure(statusCode: Int, responseBody: String): AuthError {
        if (responseBody.isBlank()) {
            return AuthError.ServerRejected("OAuth token endpoint failed with status $statusCode.")
        }

        val response = try {
            gson.fromJson(responseBody, TokenErrorResponse::class.java)
        } catch (error: JsonSyntaxException) {
            return AuthError.ValidationFailed("OAuth token failure response was malformed.", error)
        } ?: return AuthError.ValidationFailed("OAuth token failure response was malformed.")

        // invalid_grant is reported as TokenExpired whatever the HTTP status.
        if (response.error == "invalid_grant") {
            return AuthError.TokenExpired()
        }

        // Prefers error_description, then error, then the status: for example
        // {"error":"invalid_client"} gives "...rejected the request: invalid_client", and {} with
        // status 401 gives "status 401".
        val description = response.errorDescription
            ?.takeIf { it.isNotBlank() }
            ?: response.error?.takeIf { it.isNotBlank() }
            ?: "status $statusCode"
        return AuthError.ServerRejected("OAuth token endpoint rejected the request: $description")
    }

    private fun splitScopeValues(value: String): List<String> {
        // Trimming first avoids an empty leading element; input that is empty after trimming
        // splits to a single empty string, which the filter removes.
        return value.trim()
            .split(Regex("\\s+"))
            .mapNotNull { it.trim().takeIf { trimmed -> trimmed.isNotEmpty() } }
    }

    /**
     * Every field is nullable because any of them may be absent from the server's JSON.
     */
    private data class TokenSuccessResponse(
        @SerializedName("access_token") val accessToken: String?,
        @SerializedName("refresh_token") val refreshToken: String?,
        @SerializedName("token_type") val tokenType: String?,
        @SerializedName("expires_in") val expiresIn: Int?,
        val scope: String?,
        @SerializedName("id_token") val idToken: String?
    )

    private data class TokenErrorResponse(
        val error: String?,
        @SerializedName("error_description") val errorDescription: String?
    )
}
