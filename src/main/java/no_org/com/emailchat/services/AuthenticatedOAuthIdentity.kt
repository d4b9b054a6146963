/*
 * Pairs an email address with a display name that may be null.
 */
package no_org.com.emailchat.services

data class AuthenticatedOAuthIdentity(
    val emailAddress: String,
    val displayName: String?
)
