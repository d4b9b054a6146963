/*
 * Holds a URL with the start and end offsets of its linked text.
 */
package no_org.com.emailchat.services

data class TextLinkSpan(
    val start: Int,
    val end: Int,
    val url: String,
)
