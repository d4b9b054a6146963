package no_org.com.emailchat.services

/**
 * A control item carries no message id and must have the subscribe-request type.
 */
internal fun OutboxWorkItem.isControlItem(): Boolean = messageId == null && emailChatType == "subscribe-request"
