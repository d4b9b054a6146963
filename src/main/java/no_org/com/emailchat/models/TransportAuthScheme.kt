/*
 * Enumerates the authentication schemes available to IMAP, SMTP and EWS transports.
 */
package no_org.com.emailchat.models

enum class TransportAuthScheme {
    IMAP_PASSWORD,
    SMTP_PASSWORD,
    XOAUTH2,
    EWS_BASIC,
    EWS_NTLM,
    EWS_NEGOTIATE,
    EWS_OAUTH,
}
