package no_org.com.emailchat.services

/**
 * The stored login of a password account (kept as JSON by the credential store).
 */
data class PasswordCredential(
    val username: String,
    val password: String,
)
