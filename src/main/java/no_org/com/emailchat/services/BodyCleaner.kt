/*
 * Reduces an email body to the newly written text. HTML is flattened to plain text when it is
 * flagged or detected. Then trailing signatures, '>' quoted blocks, trailing quote header lines
 * and reply or forward metadata are cut away in that order, and whitespace is normalised. The
 * steps pass one string along a fixed chain from clean, and most of them keep only what comes
 * before the first marker they find.
 */
package no_org.com.emailchat.services

class BodyCleaner {
    fun clean(text: String, isHTML: Boolean): String {
        // HTML stripping also runs on unflagged text that contains known tags, so plain-text parts
        // carrying markup are still flattened.
        var cleaned = if (isHTML || looksLikeHTML(text)) {
            stripHTML(text)
        } else {
            text
        }

        cleaned = stripSignatures(cleaned)
        cleaned = stripQuotes(cleaned)
        cleaned = stripQuoteHeaders(cleaned)
        cleaned = stripReplyMetadata(cleaned)
        return normalizeWhitespace(cleaned)
    }

    private fun stripHTML(text: String): String {
        var result = text
        // Whole head, style, script and comment blocks go first, so their inner CSS or code is not
        // left behind as visible text once the tags are removed.
        result = removeNonRenderableHTMLBlocks(result)
        result = result.replace("<(?i)br\\s*/?>".toRegex(), "\n")
        result = result.replace("</(?i)p>".toRegex(), "\n\n")
        result = result.replace("</(?i)div>".toRegex(), "\n")
        result = result.replace("</(?i)li>".toRegex(), "\n")
        // For example, <a href="x.org">site</a> becomes "site (x.org)". Only double-quoted href
        // values match.
        result = LINK_REGEX.replace(result) { match ->
            "${match.groupValues[2]} (${match.groupValues[1]})"
        }
        // Line-breaking tags have already become newlines, so removing every remaining tag keeps
        // the paragraph layout.
        result = TAG_REGEX.replace(result, "")

        val entities = mapOf(
            "&nbsp;" to " ",
            "&lt;" to "<",
            "&gt;" to ">",
            "&quot;" to "\"",
            "&apos;" to "'",
            "&amp;" to "&"
        )
        // The map keeps insertion order, so "&amp;" is decoded last and "&amp;lt;" yields the
        // literal "&lt;" rather than "<".
        for ((entity, replacement) in entities) {
            result = result.replace(entity, replacement)
        }

        return normalizeWhitespace(result)
    }

    private fun looksLikeHTML(text: String): Boolean = HTML_MARKER_REGEX.containsMatchIn(text)

    private fun removeNonRenderableHTMLBlocks(text: String): String {
        var result = text
        val patterns = listOf(
            COMMENT_REGEX,
            HEAD_REGEX,
            STYLE_REGEX,
            SCRIPT_REGEX
        )
        for (pattern in patterns) {
            // Each block is replaced by a newline so the text on either side does not run
            // together.
            result = result.replace(pattern, "\n")
        }
        return result
    }

    private fun stripSignatures(text: String): String {
        var result = text
        val markers = listOf(
            "\n-- \n",
            "\n--\n",
            "\n________________________________",
            "\n- - -\n",
            "\nSent from my iPhone",
            "\nSent from my Android",
            "\nОтправлено с iPhone",
            "\nОтправлено с Android",
            "\nОтправлено с iPad",
            "\nBest regards,",
            "\nRegards,",
            "\nSincerely,",
            "\nС уважением,",
            "\nС наилучшими пожеланиями,",
            "\nВсего доброго,"
        )
        // The text only shrinks, so the result ends at the earliest marker found. Each marker
        // needs a preceding newline, so one on the first line is kept; "Hi\nRegards,\nAnn" becomes
        // "Hi".
        for (marker in markers) {
            val index = result.indexOf(marker, ignoreCase = true)
            if (index >= 0) {
                result = result.substring(0, index)
            }
        }
        return result
    }

    private fun stripQuotes(text: String): String {
        val lines = text.lines()
        val result = mutableListOf<String>()
        for (line in lines) {
            // Everything from the first line starting with '>' is dropped, including any text
            // written after the quote.
            if (line.trimStart().startsWith(">")) break
            result.add(line)
        }
        return result.joinToString("\n").trim()
    }

    private fun stripQuoteHeaders(text: String): String {
        val lines = text.lines().toMutableList()
        val patterns = listOf(
            Regex("^On .* wrote:$"),
            Regex("^.* написал\\(а\\):$"),
            Regex("^\\d{4}/\\d{1,2}/\\d{1,2} \\d{1,2}:\\d{2}.*<$"),
            Regex("^From: .*$"),
            Regex("^Sent: .*$")
        )

        // Removes matching lines from the end only. For example, a trailing "On Mon, Ann wrote:"
        // left after quote removal is dropped.
        while (lines.isNotEmpty()) {
            val lastLine = lines.last().trim()
            val matches = patterns.any { it.containsMatchIn(lastLine) }
            if (!matches) break
            lines.removeAt(lines.lastIndex)
        }

        return lines.joinToString("\n").trim()
    }

    private fun stripReplyMetadata(text: String): String {
        val lines = text.lines()
        val result = mutableListOf<String>()

        for (line in lines) {
            // Cuts at the first metadata line, so a body line that happens to start with "Date:"
            // also ends the text.
            if (isReplyMetadataStart(line.trim())) break
            result.add(line)
        }

        return result.joinToString("\n")
    }

    private fun isReplyMetadataStart(line: String): Boolean {
        if (line.isEmpty()) return false

        val exactMarkers = listOf(
            "----------------",
            "Original Message",
            "Forwarded message",
            "Пересланное сообщение"
        )
        // The whole trimmed line must equal a marker, so "-----Original Message-----" does not
        // match here.
        if (exactMarkers.any { it.equals(line, ignoreCase = true) }) return true

        val prefixMarkers = listOf(
            "From:",
            "To:",
            "Cc:",
            "Subject:",
            "Date:",
            "Sent:",
            "Кому:",
            "Тема:",
            "Дата:",
            "От:"
        )
        return prefixMarkers.any { line.startsWith(it, ignoreCase = true) }
    }

    private fun normalizeWhitespace(text: String): String {
        // CRLF is converted before a lone CR, so each Windows line break yields one newline rather
        // than two.
        var result = text.replace("\r\n", "\n").replace("\r", "\n")
        result = result.replace('\u00A0', ' ')
        result = result.lines().joinToString("\n") { it.trim() }
        // Lines were trimmed first, so lines holding only whitespace count as empty. A run of
        // three or more newlines becomes one blank line.
        result = result.replace("\\n{3,}".toRegex(), "\n\n")
        return result.trim()
    }

    companion object {
        /**
         * Without DOTALL, link text that spans lines does not match and is handled by TAG_REGEX.
         */
        private val LINK_REGEX = Regex("<a[^>]+href=\"([^\"]+)\"[^>]*>(.*?)</a>", RegexOption.IGNORE_CASE)
        private val STYLE_REGEX = Regex("""(?is)<style\b[^>]*>.*?</style>""")
        private val SCRIPT_REGEX = Regex("""(?is)<script\b[^>]*>.*?</script>""")
        private val HEAD_REGEX = Regex("""(?is)<head\b[^>]*>.*?</head>""")
        private val COMMENT_REGEX = Regex("""(?is)<!--.*?-->""")
        private val TAG_REGEX = Regex("<[^>]+>", RegexOption.IGNORE_CASE)
        /**
         * The \b stops longer tag names from matching, so "<pre" does not count as "<p".
         */
        private val HTML_MARKER_REGEX = Regex("""(?i)<\s*(html|head|body|style|script|div|p|br|span|blockquote|table|tr|td|ul|ol|li|a|img)\b""")
    }
}
