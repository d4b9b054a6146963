/*
 * Item id with an optional change key, which defaults to null.
 */
package no_org.com.emailchat.services.exchange

data class EwsItemIdentifier(val id: String, val changeKey: String? = null)
