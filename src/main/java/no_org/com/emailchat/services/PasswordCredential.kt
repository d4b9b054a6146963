package no_org.com.emailchat.services

/**
 * Stored as Gson JSON by SecureCredentialStore; username is the login name, not always the
 * address.
 */
data class PasswordCredential(
    val username: String,
    val password: String,
)
