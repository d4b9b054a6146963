/*
 * Builds the quoted-reply block that goes below a new message: a separator of 32 underscores, an
 * attribution line with the date and the sender, then the snippet with each line prefixed by "> ".
 * The text is Russian when the default locale's language is ru and English otherwise, and times
 * use the system default zone. snippetFallback supplies text to quote when a message has none of
 * its own.
 */
package no_org.com.emailchat.services

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import no_org.com.emailchat.models.MessageType

object QuotedContextRenderer {
    private const val SNIPPET_LIMIT = 500
    private val SEPARATOR = "_".repeat(32)

    fun render(sourceTimestamp: Instant, senderIdentity: String, snippet: String): String? {
        val cleanSnippet = snippet.trim()
        // A blank or whitespace-only snippet produces no quote block at all.
        if (cleanSnippet.isEmpty()) return null

        val bounded = truncate(cleanSnippet)
        // An empty line becomes a bare ">" so no trailing space is added.
        val prefixed = bounded.lines().joinToString("\n") { line ->
            if (line.isEmpty()) ">" else "> $line"
        }
        val attribution = attributionLine(sourceTimestamp, senderIdentity)
        // The leading newline separates the block from the message text placed before it.
        return "\n$SEPARATOR\n$attribution\n$prefixed"
    }

    fun senderIdentity(displayName: String?, email: String): String {
        val cleanName = displayName?.trim().orEmpty()
        // A blank name, or one equal to the address, gives the bare address; "Ann" and "a@x" give
        // "Ann <a@x>".
        if (cleanName.isEmpty() || cleanName == email) return email
        return "$cleanName <$email>"
    }

    fun snippetFallback(type: MessageType, attachmentFileName: String?): String {
        val russian = isRussian()
        return when (type) {
            MessageType.TEXT -> if (russian) "Сообщение" else "Message"
            // Media uses the generic label when the file name is null or blank.
            MessageType.MEDIA -> attachmentFileName?.takeIf { it.isNotBlank() }
                ?: if (russian) "Вложение" else "Attachment"

            MessageType.VOICE -> if (russian) "Голосовое сообщение" else "Voice message"
            MessageType.SYSTEM -> if (russian) "Системное сообщение" else "System message"
        }
    }

    private fun truncate(snippet: String): String {
        // A 600-character snippet keeps its first 500 characters plus an ellipsis, 501 in total.
        return if (snippet.length <= SNIPPET_LIMIT) snippet else snippet.take(SNIPPET_LIMIT) + "\u2026"
    }

    private fun attributionLine(timestamp: Instant, senderIdentity: String): String {
        val russian = isRussian()
        // The formatter is built on each call, so it follows the current default locale and zone.
        val formatter = DateTimeFormatter.ofPattern(
            if (russian) RU_DATE_PATTERN else EN_DATE_PATTERN,
            if (russian) Locale.forLanguageTag(RUSSIAN_LANGUAGE) else Locale.ENGLISH,
        ).withZone(ZoneId.systemDefault())
        val formattedTime = formatter.format(timestamp)
        return if (russian) {
            "$formattedTime, $senderIdentity написал(а):"
        } else {
            "On $formattedTime, $senderIdentity wrote:"
        }
    }

    private fun isRussian(locale: Locale = Locale.getDefault()): Boolean {
        return locale.language.equals(RUSSIAN_LANGUAGE, ignoreCase = true)
    }

    private const val RUSSIAN_LANGUAGE = "ru"
    private const val EN_DATE_PATTERN = "EEE, dd MMM yyyy 'at' HH:mm"
    private const val RU_DATE_PATTERN = "d MMMM yyyy 'г. в' HH:mm"
}
