/*
 * Lists the two authentication routes a caller can take, OAUTH and MANUAL.
 */
package no_org.com.emailchat.viewmodels

enum class AuthDestination {
    OAUTH,
    MANUAL,
}
