/*
 * Errors raised while handling channel invites: an unknown account or an invalid invite.
 */
package no_org.com.emailchat.services

sealed class ChannelInviteError(message: String) : Exception(message) {
    class AccountNotFound : ChannelInviteError("Account not found")
    class InvalidInvite : ChannelInviteError("Invalid channel invite")
}
