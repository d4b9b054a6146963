/*
 * Turns raw MIME header and body bytes into strings. For header text, RFC 2047 encoded words are
 * expanded first, and each word's bytes go through decodeHeaderData. The whole result is then
 * checked for UTF-8 text that was misread as a single-byte charset. Byte decoding tries the
 * declared charset and then a fixed chain of fallbacks, returning the first non-null result.
 * Strict decoders fail on bad bytes so the chain moves on, while permissive ones put in
 * replacement characters, and every successful decode also passes through repairCommonMojibake.
 */
package no_org.com.emailchat.services

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale

object MimeTextDecoder {
    fun decodeHeader(text: String): String {
        return repairCommonMojibake(decodeRfc2047EncodedWords(text).trim())
    }

    fun decodeHeaderData(data: ByteArray, charset: String): String? {
        return decodeWithCharset(data, charset)
            ?: decodeStrictOrNull(data, StandardCharsets.UTF_8)
            ?: decodePermissive(data, StandardCharsets.ISO_8859_1)
            ?: decodeStrictOrNull(data, StandardCharsets.US_ASCII)
    }

    /**
     * A null or blank charset resolves to UTF-8 in charsetFor, so undeclared bodies are tried as
     * strict UTF-8 first. The Cyrillic single-byte candidates after that decode permissively, so
     * the first one the runtime supports usually ends the chain; later candidates serve when
     * earlier ones are unavailable.
     */
    fun decodeBodyText(data: ByteArray, charset: String?): String? {
        return decodeWithCharset(data, charset)
            ?: decodeStrictOrNull(data, StandardCharsets.UTF_8)
            ?: decodeWithCharset(data, "windows-1251")
            ?: decodeWithCharset(data, "cp866")
            ?: decodeWithCharset(data, "iso-8859-5")
            ?: decodeWithCharset(data, "koi8-r")
            ?: decodePermissive(data, StandardCharsets.ISO_8859_1)
            ?: decodeStrictOrNull(data, StandardCharsets.US_ASCII)
    }

    // Re-reads text whose UTF-8 bytes were decoded as a single-byte charset, keeping the more readable result.
    fun repairCommonMojibake(text: String): String {
        // The check runs on the trimmed text and needs at least two marker characters.
        if (!looksLikeUtf8Mojibake(text.trim())) return text
        // A character above 0xff cannot come from a single-byte decode, and the byte conversion
        // below would truncate it.
        if (text.any { it.code > 0xff }) return text
        // Each char code becomes one byte, which undoes an ISO-8859-1 style decode.
        val bytes = ByteArray(text.length) { index -> text[index].code.toByte() }
        // Strict decoding means that bytes which are not valid UTF-8 leave the text untouched.
        val decoded = decodeStrictOrNull(bytes, StandardCharsets.UTF_8) ?: return text
        // Ties keep the input, because the re-decoded text wins only with a strictly higher score.
        return if (decoded != text && readabilityScore(decoded) > readabilityScore(text)) decoded else text
    }

    // Unknown names yield null; a missing or empty name means UTF-8.
    fun charsetFor(charset: String?): Charset? {
        // Normalising lowercases, trims and turns underscores into hyphens, so "UTF_8" and " Utf-8
        // " both match "utf-8".
        return when (charset?.trim()?.lowercase(Locale.US)?.replace('_', '-')) {
            null, "", "utf-8", "utf8" -> StandardCharsets.UTF_8
            "iso-8859-1", "latin1", "latin-1", "iso8859-1" -> StandardCharsets.ISO_8859_1
            "us-ascii", "ascii" -> StandardCharsets.US_ASCII
            "windows-1251", "cp1251", "win-1251", "win1251", "x-cp1251", "windows-cyrillic" -> charsetByName("windows-1251")
            "windows-1252", "cp1252", "win-1252", "win1252", "x-cp1252" -> charsetByName("windows-1252")
            "koi8-r", "koi8r", "koi-8-r", "koi8", "koi-8" -> charsetByName("KOI8-R")
            "koi8-u", "koi8u", "koi-8-u", "koi8-ru" -> charsetByName("KOI8-U")
            "ibm866", "cp866", "866", "ibm-866", "x-cp866" -> charsetByName("IBM866")
            "iso-8859-5", "iso8859-5", "cyrillic" -> charsetByName("ISO-8859-5")
            "macintosh", "x-mac-cyrillic", "mac-cyrillic", "maccyrillic" -> charsetByName("x-MacCyrillic")
            else -> null
        }
    }

    /**
     * Returns null instead of throwing when the runtime lacks the charset or the name is illegal.
     */
    private fun charsetByName(name: String): Charset? =
        runCatching { Charset.forName(name) }.getOrNull()

    private fun decodeWithCharset(data: ByteArray, charset: String?): String? {
        val resolved = charsetFor(charset) ?: return null
        // UTF-8 and US-ASCII decode strictly, so invalid bytes yield null and callers fall through
        // to the next candidate; other charsets substitute replacement characters.
        return if (resolved == StandardCharsets.UTF_8 || resolved == StandardCharsets.US_ASCII) {
            decodeStrictOrNull(data, resolved)
        } else {
            decodePermissive(data, resolved)
        }
    }

    /**
     * Malformed or unmappable input throws inside runCatching and becomes null. A successful
     * result passes through repairCommonMojibake, which can call back into this method.
     */
    private fun decodeStrictOrNull(bytes: ByteArray, charset: Charset): String? =
        runCatching {
            charset
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.mapCatching(::repairCommonMojibake).getOrNull()

    /**
     * Bad input is replaced rather than reported, so this returns text for any byte sequence
     * unless something throws.
     */
    private fun decodePermissive(bytes: ByteArray, charset: Charset): String? =
        runCatching {
            charset
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        }.mapCatching(::repairCommonMojibake).getOrNull()

    private fun decodeRfc2047EncodedWords(text: String): String {
        // Skips the regex when the text has no encoded-word delimiters.
        if (!text.contains("=?") || !text.contains("?=")) return text
        // The groups are charset, the encoding letter B or Q, and a possibly empty payload; none
        // of them may contain a question mark.
        val regex = Regex("""=\?([^?]+)\?([bBqQ])\?([^?]*)\?=""")
        val matches = regex.findAll(text).toList()
        if (matches.isEmpty()) return text
        val output = StringBuilder()
        var cursor = 0
        for (match in matches) {
            // Whitespace between adjacent encoded words is dropped.
            val beforeMatch = text.substring(cursor, match.range.first)
            // Text before the first match is kept even if blank, and non-blank text between
            // matches is kept. For example, "=?a?B?x?= =?a?B?y?=" joins the two decoded words with
            // no space.
            if (beforeMatch.isNotBlank() || output.isEmpty()) {
                output.append(beforeMatch)
            }
            val decoded = decodeRfc2047Word(
                charset = match.groupValues[1],
                encoding = match.groupValues[2],
                payload = match.groupValues[3]
            ) ?: match.value
            output.append(decoded)
            cursor = match.range.last + 1
        }
        // Appends whatever follows the last encoded word.
        if (cursor < text.length) {
            output.append(text.substring(cursor))
        }
        return output.toString()
    }

    private fun decodeRfc2047Word(charset: String, encoding: String, payload: String): String? {
        // The encoding letter is case-insensitive. An invalid Base64 payload gives null, so the
        // caller keeps the raw word.
        val bytes = when (encoding.lowercase(Locale.US)) {
            "b" -> runCatching { Base64.getDecoder().decode(payload) }.getOrNull()
            "q" -> decodeRfc2047QuotedPrintable(payload)
            else -> return null
        } ?: return null
        // The charset named in the word goes through the header fallback chain, so an unknown name
        // still yields text.
        return decodeHeaderData(bytes, charset)
    }

    private fun decodeRfc2047QuotedPrintable(payload: String): ByteArray {
        val source = payload.toByteArray(StandardCharsets.US_ASCII)
        val output = ArrayList<Byte>(source.size)
        var index = 0
        while (index < source.size) {
            when (val value = source[index]) {
                '_'.code.toByte() -> {
                    output.add(' '.code.toByte())
                    index++
                }

                '='.code.toByte() -> {
                    // An escape needs two characters after the equals sign: "a_b=41" yields the
                    // bytes of "a b" followed by 0x41. A short or non-hex escape keeps the equals
                    // sign as a literal byte and goes on with the next character.
                    if (index + 2 < source.size) {
                        val hex = String(source, index + 1, 2, StandardCharsets.US_ASCII)
                        val decoded = hex.toIntOrNull(16)
                        if (decoded != null) {
                            output.add(decoded.toByte())
                            index += 3
                        } else {
                            output.add(value)
                            index++
                        }
                    } else {
                        output.add(value)
                        index++
                    }
                }

                else -> {
                    output.add(value)
                    index++
                }
            }
        }
        return output.toByteArray()
    }

    private fun looksLikeUtf8Mojibake(text: String): Boolean {
        if (text.isEmpty()) return false
        // These characters often begin UTF-8 two-byte sequences that were misread, and two or more
        // are required.
        return text.count { it == 'Ð' || it == 'Ñ' || it == 'Ã' || it == 'â' } >= 2
    }

    /**
     * Cyrillic, printable ASCII and Latin-1 supplement characters each score one, and each marker
     * character then loses three, a net of minus two. A four-character string of two markers and
     * two ASCII letters scores -2.
     */
    private fun readabilityScore(text: String): Int {
        var score = 0
        text.forEach { char ->
            when {
                char.code in 0x0400..0x04ff -> score += 1
                char.code in 0x20..0x7e -> score += 1
                char.code in 0x00a0..0x00ff -> score += 1
            }
            if (char in "ÃâÐÑ") score -= 3
        }
        return score
    }
}
