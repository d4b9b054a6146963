/*
 * Errors for starting a conversation, each carrying a fixed human-readable message.
 */
package no_org.com.emailchat.services

sealed class NewConversationError(message: String) : Exception(message) {
    class AccountNotFound : NewConversationError("Account not found")
    class InvalidEmail : NewConversationError("Invalid email address")
    class CannotMessageSelf : NewConversationError("Cannot start a DM with yourself")
}
