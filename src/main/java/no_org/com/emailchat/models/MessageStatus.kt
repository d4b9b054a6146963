/*
 * Lists the six status values a message row can hold; MessageEntity starts new rows at QUEUED.
 */
package no_org.com.emailchat.models

enum class MessageStatus {
    QUEUED, SENDING, SENT, DELIVERED, READ, FAILED
}
