/*
 * Two kinds of message body content: HTML or plain text.
 */
package no_org.com.emailchat.models

enum class EWSBodyKind {
    HTML,
    TEXT
}
