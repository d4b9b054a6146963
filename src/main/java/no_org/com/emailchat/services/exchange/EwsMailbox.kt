/*
 * Mailbox email address with an optional display name, which defaults to null.
 */
package no_org.com.emailchat.services.exchange

data class EwsMailbox(val emailAddress: String, val displayName: String? = null)
