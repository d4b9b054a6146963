/*
 * Sorts mail servers into two families: standard mail servers or Exchange.
 */
package no_org.com.emailchat.models

enum class ServerFamily {
    STANDARD_MAIL,
    EXCHANGE
}
