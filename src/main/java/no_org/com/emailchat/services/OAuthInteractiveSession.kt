/*
 * Drives the browser step of OAuth with AppAuth: it builds an authorization-code request from
 * provider metadata and the intent that launches it, then turns the intent that comes back into an
 * AuthorizationResponse or an AuthError. The request is returned together with its launch intent
 * in an OAuthAuthorizationStart. The AuthorizationService is created once per session and is
 * released by dispose.
 */
package no_org.com.emailchat.services

import android.content.Context
import android.content.Intent
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

class OAuthInteractiveSession(context: Context) {
    /**
     * The application context is used instead of the passed context, so the service does not keep
     * an Activity alive.
     */
    private val authorizationService = AuthorizationService(context.applicationContext)

    fun makeAuthorizationStart(
        providerMetadata: OAuthProviderMetadata,
        loginHint: String
    ): OAuthAuthorizationStart {
        val config = serviceConfiguration(providerMetadata)
        val authorizationRequest = AuthorizationRequest.Builder(
            config,
            providerMetadata.clientId,
            "code",
            providerMetadata.redirectUri
        )
            .setScope(providerMetadata.scopeString)
            .setLoginHint(loginHint)
            .setAdditionalParameters(providerMetadata.additionalAuthorizationParameters)
            .apply {
                // The prompt parameter is set only when the metadata supplies one.
                providerMetadata.prompt?.let(::setPrompt)
            }
            .build()

        return OAuthAuthorizationStart(
            providerMetadata = providerMetadata,
            loginHint = loginHint,
            authorizationRequest = authorizationRequest,
            launchIntent = authorizationService.getAuthorizationRequestIntent(authorizationRequest)
        )
    }

    /**
     * Checked in order: a null intent means cancellation, error extras take precedence over a
     * response, and an intent carrying neither is an invalid callback.
     */
    fun authorizationResponseFromIntent(data: Intent?): AuthorizationResponse {
        if (data == null) {
            throw AuthError.Cancelled()
        }

        AuthorizationException.fromIntent(data)?.let { throw toAuthError(it) }

        return AuthorizationResponse.fromIntent(data)
            ?: throw AuthError.InvalidOAuthCallback()
    }

    fun dispose() {
        authorizationService.dispose()
    }

    private fun serviceConfiguration(providerMetadata: OAuthProviderMetadata): AuthorizationServiceConfiguration {
        return AuthorizationServiceConfiguration(
            providerMetadata.authorizationEndpoint,
            providerMetadata.tokenEndpoint
        )
    }

    private fun toAuthError(exception: AuthorizationException): AuthError {
        // A user cancellation maps to Cancelled, the same result as a null intent.
        if (exception.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
            return AuthError.Cancelled()
        }

        if (exception.error == "invalid_grant") {
            return AuthError.TokenExpired()
        }

        // The message uses the error description, then the exception message, then a generic text.
        return AuthError.ValidationFailed(
            exception.errorDescription ?: exception.message ?: "OAuth authorization failed.",
            exception
        )
    }

}
