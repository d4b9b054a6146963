/*
 * Lists the four kinds of message; MessageEntity makes new rows TEXT by default.
 */
package no_org.com.emailchat.models

enum class MessageType {
    TEXT, MEDIA, VOICE, SYSTEM
}
