/*
 * Lists the failure kinds for outgoing sends as Exception subclasses, each fixed to one message
 * string.
 */
package no_org.com.emailchat.services

/**
 * Sealed, so every subtype is declared here and a when over them can be exhaustive without an
 * else.
 */
sealed class OutgoingMessageError(message: String) : Exception(message) {
    class AccountNotFound : OutgoingMessageError("Account not found.")
    class ChannelDeferred : OutgoingMessageError("Channel sending is not available yet.")
    class ConversationNotFound : OutgoingMessageError("Conversation not found.")
    class InvalidBody : OutgoingMessageError("Message body or attachment is required.")
    class MessageNotFound : OutgoingMessageError("Message not found.")
    class MessageNotRetryable : OutgoingMessageError("Message cannot be retried.")
    class NoRecipients : OutgoingMessageError("No recipients are available for this conversation.")
    class UnsupportedRoute : OutgoingMessageError("Sending is not available for this account.")
}
