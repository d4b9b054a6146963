/*
 * Joins a prefix with an optional code and optional text into one message.
 */
package no_org.com.emailchat.services.exchange

internal fun buildMessage(prefix: String, code: String?, text: String?): String = when {
    code != null && text != null -> "$prefix $code: $text"
    code != null -> "$prefix $code."
    text != null -> "$prefix: $text"
    else -> "$prefix."
}
