/*
 * The two protocols a receive transport can use: IMAP or EWS.
 */
package no_org.com.emailchat.models

enum class ReceiveTransportType { IMAP, EWS }
