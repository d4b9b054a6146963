package no_org.com.emailchat.services

/**
 * A contact to import. Every field except [emailAddress] is optional.
 */
data class ImportedContact(
    val emailAddress: String,
    val firstName: String? = null,
    val lastName: String? = null,
)
