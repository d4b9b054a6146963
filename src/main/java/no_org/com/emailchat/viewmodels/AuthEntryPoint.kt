/*
 * Separates a plain sign-in from reconnecting the account with a given id.
 */
package no_org.com.emailchat.viewmodels

import java.util.UUID

sealed interface AuthEntryPoint {
    data object SignIn : AuthEntryPoint
    data class Reconnect(val accountId: UUID) : AuthEntryPoint
}
