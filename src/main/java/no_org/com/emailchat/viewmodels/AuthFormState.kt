package no_org.com.emailchat.viewmodels

import no_org.com.emailchat.models.ProviderConfig

/**
 * The auth form's input fields together with the resolved [providerConfig].
 */
data class AuthFormState(
    // Basic fields
    val email: String = "",
    val displayName: String = "",

    // Discover state
    val domain: String = "",
    /** Login user name for Basic Auth; may differ from [email]. */
    val loginUsername: String = "",

    // Basic Auth fields
    val password: String = "",

    // Resolved after discovery
    val providerConfig: ProviderConfig? = null,

    // Generic IMAP/SMTP settings
    val imapHost: String = "",
    val imapPort: String = "993",
    val smtpHost: String = "",
    val smtpPort: String = "465",
    val smtpPortFallback: String = "587",

    // EWS (Exchange Web Services) endpoint
    val ewsEndpointUrl: String = "",

    val useTls: Boolean = true,
)
