/*
 * Holds optional host, port, endpoint and login values for connections, each defaulting to null
 * when not given.
 */
package no_org.com.emailchat.services

data class ManualConnectionOverrides(
    val imapHost: String? = null,
    val imapPort: Int? = null,
    val smtpHost: String? = null,
    val smtpPort: Int? = null,
    val ewsEndpointUrl: String? = null,
    val loginUsername: String? = null
)
