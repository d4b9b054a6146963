/*
 * Reduces a subject line to a comparison key. It trims and lowercases the subject, repeatedly
 * strips leading reply or forward prefixes such as "re:" or "fwd[3]:", and maps empty or
 * placeholder subjects to an empty string.
 */
package no_org.com.emailchat.services

import java.util.Locale

internal object ThreadSubject {
    private val REPLY_TOKENS: List<String> = listOf(
        "re", "fwd", "fw", "aw", "sv", "vs", "отв", "ответ", "пересл", "перенаправлено"
    )
    private val EMPTY_PLACEHOLDERS: List<String> = listOf(
        "no subject", "without subject", "no title", "без темы", "нет темы",
        "kein betreff", "sans objet", "sin asunto"
    )

    fun normalize(subject: String?): String {
        // A null subject returns "" at once; Locale.US keeps lowercasing independent of the device
        // locale.
        var candidate = subject?.trim()?.lowercase(Locale.US) ?: return ""
        while (true) {
            // Repeats until no prefix matches, so "re: fwd: re: x" becomes "fwd: re: x", then "re:
            // x", then "x".
            val stripped = strippingLeadingReplyToken(candidate) ?: break
            candidate = stripped
        }
        return if (isEmptyPlaceholder(candidate)) "" else candidate
    }

    private fun strippingLeadingReplyToken(lowercasedSubject: String): String? {
        for (token in REPLY_TOKENS) {
            // A token only counts when followed by ':' or "[digits]:", so "reply: x" is kept,
            // since 'p' follows "re".
            if (!lowercasedSubject.startsWith(token)) continue
            var index = token.length
            // Also accepts a numbered form such as "re[2]:"
            if (index < lowercasedSubject.length && lowercasedSubject[index] == '[') {
                val closing = lowercasedSubject.indexOf(']', index)
                // A missing ']' or non-digit content such as "re[a]:" rejects this token and tries
                // the next one.
                if (closing < 0) continue
                val digits = lowercasedSubject.substring(index + 1, closing)
                if (digits.isEmpty() || !digits.all { it.isDigit() }) continue
                index = closing + 1
            }
            if (index < lowercasedSubject.length && lowercasedSubject[index] == ':') {
                // Spaces after the colon are trimmed, so "re[2]:  hi" yields "hi".
                return lowercasedSubject.substring(index + 1).trim()
            }
        }
        return null
    }

    private fun isEmptyPlaceholder(candidate: String): Boolean {
        // Covers subjects made only of prefixes, e.g. "re:" stripped down to "".
        if (candidate.isEmpty()) return true
        // Matches only the whole subject, either bare or wrapped in (), [] or <>, so "no subject
        // yet" is kept.
        return EMPTY_PLACEHOLDERS.any { placeholder ->
            candidate == placeholder ||
                candidate == "($placeholder)" ||
                candidate == "[$placeholder]" ||
                candidate == "<$placeholder>"
        }
    }
}
