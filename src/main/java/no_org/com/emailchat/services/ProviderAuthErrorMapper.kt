package no_org.com.emailchat.services

import jakarta.mail.AuthenticationFailedException
import no_org.com.emailchat.models.ProviderType

internal object ProviderAuthErrorMapper {
    /**
     * A login the server refused becomes AuthError.ValidationFailed. Gmail refuses the account
     * password over IMAP, so its text asks for an app password or Google sign-in. Other failures
     * (network, TLS) are returned as they are.
     */
    fun mapValidationFailure(exception: Exception, providerType: ProviderType): Throwable = when {
        exception !is AuthenticationFailedException -> exception
        providerType == ProviderType.GMAIL -> AuthError.ValidationFailed(
            "Gmail did not accept the sign-in. Use an app password or Google sign-in.",
            exception,
        )
        else -> AuthError.ValidationFailed("The server did not accept the username or password.", exception)
    }
}
