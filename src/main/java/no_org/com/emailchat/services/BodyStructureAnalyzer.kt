/*
 * Walks a MIME part tree depth-first and sorts each leaf into either a readable text body or an
 * attachment record, collecting both into one BodyStructureAnalysis. analyze starts the recursion
 * with an empty path, and traverse appends 1-based child indexes as it descends through multipart
 * containers, passing an alternative flag down with them. Filenames come from Content-Disposition,
 * then Content-Type parameters, then the part's own fileName. RFC 2231 extended and continued
 * parameters are turned into bytes and decoded with their declared charset. Reads of headers, size
 * and content are wrapped in runCatching, so malformed input falls back to defaults instead of
 * throwing.
 */
package no_org.com.emailchat.services

import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.internet.ContentType
import jakarta.mail.internet.MimePart
import java.util.Locale

class BodyStructureAnalyzer {

    /**
     * Both lists are shared by the whole recursion and filled in depth-first document order, so
     * the result keeps the parts' order in the message.
     */
    fun analyze(part: Part): BodyStructureAnalysis {
        val textParts = mutableListOf<TextPartInfo>()
        val attachments = mutableListOf<AttachmentMetadataInfo>()
        traverse(
            part = part,
            path = emptyList(),
            isInMultipartAlternative = false,
            textParts = textParts,
            attachments = attachments,
        )
        return BodyStructureAnalysis(textParts = textParts, attachments = attachments)
    }

    private fun traverse(
        part: Part,
        path: List<Int>,
        isInMultipartAlternative: Boolean,
        textParts: MutableList<TextPartInfo>,
        attachments: MutableList<AttachmentMetadataInfo>,
    ) {
        // An empty path is reported as "1", so a single-part text message yields pathString "1". A
        // multipart root's first child also gets path [1], because children extend the raw path
        // rather than the normalized one.
        val normalizedPath = if (path.isEmpty()) listOf(1) else path
        val partPathString = normalizedPath.joinToString(".")
        val contentType = part.contentTypeOrNull()
        // If the Content-Type cannot be parsed, fullType is empty, so both primaryType and subtype
        // are empty. The part then falls to the else branch and is recorded as
        // application/octet-stream.
        val fullType = contentType?.baseType?.lowercase(Locale.US).orEmpty()
        val primaryType = fullType.substringBefore("/", "")
        val subtype = fullType.substringAfter("/", "").lowercase(Locale.US)
        val encoding = part.encodingOrDefault()
        val disposition = part.dispositionOrNull()

        when {
            primaryType == "multipart" -> {
                // Once inside multipart/alternative, the flag stays true for every descendant,
                // including nested containers of other subtypes.
                val isAlternative = isInMultipartAlternative || subtype == "alternative"
                // Child paths extend the original path, so the root's children are numbered 1, 2, ...
                childParts(part).forEachIndexed { index, childPart ->
                    traverse(
                        part = childPart,
                        path = path + (index + 1),
                        isInMultipartAlternative = isAlternative,
                        textParts = textParts,
                        attachments = attachments,
                    )
                }
            }

            primaryType == "text" -> {
                val fileName = part.extractFilename()
                // Example: text/plain with filename notes.txt and no disposition becomes an
                // attachment, while the same part with disposition inline stays a text part.
                // text/calendar is always an attachment, even when marked inline.
                val isExplicitTextAttachment =
                    disposition == "attachment" ||
                        subtype in TEXT_ATTACHMENT_SUBTYPES ||
                        (!fileName.isNullOrBlank() && disposition != "inline")

                if (isExplicitTextAttachment) {
                    // Without a usable name, a text/csv part at path 2.1 is named
                    // "attachment-2.1.csv".
                    attachments += AttachmentMetadataInfo(
                        path = normalizedPath,
                        pathString = partPathString,
                        filename = fileName?.takeIf { it.isNotBlank() } ?: "attachment-$partPathString.$subtype",
                        mimeType = "text/$subtype",
                        size = part.sizeOrZero(),
                        encoding = encoding,
                    )
                } else {
                    // charset is null when the parameter is absent or the Content-Type did not
                    // parse.
                    textParts += TextPartInfo(
                        path = normalizedPath,
                        pathString = partPathString,
                        subtype = subtype,
                        encoding = encoding,
                        charset = contentType?.getParameter("charset")?.cleanParameterValue(),
                        isInMultipartAlternative = isInMultipartAlternative,
                        disposition = disposition,
                        hasFilename = !fileName.isNullOrBlank(),
                    )
                }
            }

            // Metadata blobs are dropped entirely and appear in neither list.
            part.isLegacyEmailChatMetadataBlob(primaryType, subtype) -> {
                return
            }

            else -> {
                val fileName = part.extractFilename()
                // extractFilename never returns a blank string, because every route through it
                // ends in normalizeDecodedFilename. The fallback name is therefore used only when
                // no name was found at all.
                attachments += AttachmentMetadataInfo(
                    path = normalizedPath,
                    pathString = partPathString,
                    filename = fileName ?: part.fallbackFilename(primaryType, subtype, partPathString),
                    mimeType = fullType.ifBlank { "application/octet-stream" },
                    size = part.sizeOrZero(),
                    encoding = encoding,
                )
            }
        }
    }

    /**
     * Lookup order is Content-Disposition (filename, then name), then Content-Type (name, then
     * filename), then the part's fileName property. The first non-empty decoded result wins.
     */
    private fun Part.extractFilename(): String? {
        return parseHeaderParameters(firstHeader("Content-Disposition"))
            .decodeFilename(listOf("filename", "name"))
            ?: parseHeaderParameters(firstHeader("Content-Type"))
                .decodeFilename(listOf("name", "filename"))
            ?: runCatching { fileName }
                .getOrNull()
                ?.cleanParameterValue()
                ?.let { MimeTextDecoder.decodeHeader(it) }
                ?.normalizeDecodedFilename()
    }

    /**
     * Keys are lowercased and values unquoted before matching. For each key, the RFC 2231 form is
     * tried before the plain key, so filename* beats filename.
     */
    private fun List<Pair<String, String>>.decodeFilename(preferredKeys: List<String>): String? {
        val normalizedParams = map { (key, value) -> key.lowercase(Locale.US) to value.cleanParameterValue() }

        for (key in preferredKeys) {
            val decodedRfc2231 = decodeRfc2231Parameter(key, normalizedParams)
            if (decodedRfc2231 != null) {
                return decodedRfc2231
            }

            val decodedValue = normalizedParams.firstOrNull { (paramKey, _) -> paramKey == key }
                ?.second
                ?.let { MimeTextDecoder.decodeHeader(it) }
                ?.normalizeDecodedFilename()
            if (decodedValue != null) {
                return decodedValue
            }
        }

        return null
    }

    private fun decodeRfc2231Parameter(
        baseName: String,
        params: List<Pair<String, String>>,
    ): String? {
        // A single extended value like filename* takes priority. If it decodes to nothing, the
        // code falls through and tries continuations.
        params.firstOrNull { (paramKey, _) -> paramKey == "$baseName*" }?.second?.let { encodedValue ->
            decodeRfc2231Value(encodedValue)?.let { return it }
        }

        // RFC 2231 continuations: name*0, name*1*, ... must be numbered contiguously from 0
        val continuationPrefix = "$baseName*"
        // The key "filename*" itself has an empty suffix and is skipped here. Example:
        // filename*0*=utf-8''a%20 and filename*1=b give segment 0 (encoded) and segment 1 (plain).
        val continuationParts = params.mapNotNull { (paramKey, paramValue) ->
            if (!paramKey.startsWith(continuationPrefix)) {
                return@mapNotNull null
            }

            val suffix = paramKey.removePrefix(continuationPrefix)
            if (suffix.isEmpty()) {
                return@mapNotNull null
            }

            val isEncoded = suffix.endsWith("*")
            val indexText = if (isEncoded) suffix.dropLast(1) else suffix
            val index = indexText.toIntOrNull() ?: return@mapNotNull null
            Rfc2231Segment(index = index, isEncoded = isEncoded, value = paramValue)
        }.sortedBy { it.index }

        // Continuations that do not start at index 0 are rejected as a whole.
        if (continuationParts.isEmpty() || continuationParts.first().index != 0) {
            return null
        }

        // After sorting, each index must equal its position. Indexes 0,2 fail, and duplicates such
        // as 0,0 fail too, because the second 0 is not 1.
        if (continuationParts.indices.any { index -> continuationParts[index].index != index }) {
            return null
        }

        // Only the first segment decides whether the charset'language' prefix and percent-decoding
        // apply to the joined value.
        return if (continuationParts.first().isEncoded) {
            decodeRfc2231Continuation(continuationParts)
        } else {
            continuationParts.joinToString(separator = "") { it.value }
                .let { joinedValue -> MimeTextDecoder.decodeHeader(joinedValue)?.normalizeDecodedFilename() }
        }
    }

    /**
     * The extended form is charset'language'data. Example: utf-8''r%C3%A9sum%C3%A9.pdf splits into
     * ["utf-8", "", "r%C3%A9sum%C3%A9.pdf"], and the data bytes are then decoded as UTF-8. A value
     * without two quotes is treated as ordinary header text.
     */
    private fun decodeRfc2231Value(value: String): String? {
        val cleanedValue = value.cleanParameterValue()
        val segments = cleanedValue.split("'", limit = 3)
        if (segments.size != 3) {
            return MimeTextDecoder.decodeHeader(cleanedValue)?.normalizeDecodedFilename()
        }

        val percentDecoded = percentDecodedData(segments[2])
            ?: return MimeTextDecoder.decodeHeader(cleanedValue)?.normalizeDecodedFilename()
        return MimeTextDecoder.decodeHeaderData(percentDecoded, segments[0])?.normalizeDecodedFilename()
    }

    /**
     * Only the first segment carries the charset'language' prefix. Later segments marked with *
     * are percent-decoded, and the others are taken as raw UTF-8 bytes before the whole byte run
     * is decoded with the first segment's charset.
     */
    private fun decodeRfc2231Continuation(segments: List<Rfc2231Segment>): String? {
        val header = segments.first().value.split("'", limit = 3)
        if (header.size != 3) {
            return MimeTextDecoder.decodeHeader(segments.joinToString(separator = "") { it.value })
                ?.normalizeDecodedFilename()
        }

        val charset = header[0]
        val data = buildList {
            addAll((percentDecodedData(header[2]) ?: header[2].toByteArray(Charsets.UTF_8)).toList())
            segments.drop(1).forEach { segment ->
                val segmentBytes = if (segment.isEncoded) {
                    percentDecodedData(segment.value) ?: segment.value.toByteArray(Charsets.UTF_8)
                } else {
                    segment.value.toByteArray(Charsets.UTF_8)
                }
                addAll(segmentBytes.toList())
            }
        }.toByteArray()

        return MimeTextDecoder.decodeHeaderData(data, charset)?.normalizeDecodedFilename()
    }

    /**
     * Works on UTF-8 bytes so that non-ASCII characters pass through unchanged. Example: "a%20b"
     * becomes the bytes a, 0x20, b. A % not followed by two hex digits, such as "%zz" or a
     * trailing "%4", is kept literally.
     */
    private fun percentDecodedData(value: String): ByteArray? {
        val inputBytes = value.toByteArray(Charsets.UTF_8)
        val output = mutableListOf<Byte>()
        var index = 0
        while (index < inputBytes.size) {
            val current = inputBytes[index]
            if (current == '%'.code.toByte() && index + 2 < inputBytes.size) {
                val hex = String(byteArrayOf(inputBytes[index + 1], inputBytes[index + 2]), Charsets.UTF_8)
                val decodedValue = hex.toIntOrNull(16)
                if (decodedValue != null) {
                    output += decodedValue.toByte()
                    index += 3
                    continue
                }
            }
            output += current
            index += 1
        }
        return output.toByteArray()
    }

    /**
     * application/x-emailchat+json always matches. application/json matches only when its filename
     * is emailchat.json, compared case-insensitively.
     */
    private fun Part.isLegacyEmailChatMetadataBlob(primaryType: String, subtype: String): Boolean {
        if (primaryType == "application" && subtype == "x-emailchat+json") {
            return true
        }

        if (primaryType != "application" || subtype != "json") {
            return false
        }

        val name = extractFilename()
        return name.equals("emailchat.json", ignoreCase = true)
    }

    private fun Part.fallbackFilename(
        primaryType: String,
        subtype: String,
        partPathString: String,
    ): String = when {
        // message/rfc822 at path 2 gets "message-2.eml". Other types get no extension, for example
        // "attachment-3".
        primaryType == "message" && subtype == "rfc822" -> "message-$partPathString.eml"
        else -> "attachment-$partPathString"
    }

    /**
     * Splits on semicolons outside double quotes, and a backslash inside quotes protects the next
     * character. The first segment is the disposition or media type and is dropped. Example:
     * attachment; filename="a;b.txt" gives [("filename", "\"a;b.txt\"")]. Quotes and backslashes
     * stay in the value; cleanParameterValue removes only the outer quotes later.
     */
    private fun parseHeaderParameters(headerValue: String?): List<Pair<String, String>> {
        if (headerValue.isNullOrBlank()) {
            return emptyList()
        }

        val parts = buildList {
            val buffer = StringBuilder()
            var inQuotes = false
            var escaping = false

            headerValue.forEach { char ->
                when {
                    escaping -> {
                        buffer.append(char)
                        escaping = false
                    }

                    char == '\\' && inQuotes -> {
                        buffer.append(char)
                        escaping = true
                    }

                    char == '"' -> {
                        buffer.append(char)
                        inQuotes = !inQuotes
                    }

                    char == ';' && !inQuotes -> {
                        add(buffer.toString())
                        buffer.clear()
                    }

                    else -> buffer.append(char)
                }
            }

            add(buffer.toString())
        }

        return parts
            .drop(1)
            .mapNotNull { part ->
                val separatorIndex = part.indexOf('=')
                // Segments with no '=' or a leading '=' have no key and are skipped.
                if (separatorIndex <= 0) {
                    return@mapNotNull null
                }
                val key = part.substring(0, separatorIndex).trim()
                val value = part.substring(separatorIndex + 1).trim()
                if (key.isBlank()) {
                    null
                } else {
                    key to value
                }
            }
    }

    /**
     * Non-multipart content, an unreadable count, or a failing getBodyPart each give fewer
     * children rather than an exception.
     */
    private fun childParts(part: Part): List<Part> {
        val multipart = runCatching { part.content as? Multipart }.getOrNull() ?: return emptyList()
        return List(runCatching { multipart.count }.getOrDefault(0)) { index ->
            runCatching { multipart.getBodyPart(index) }.getOrNull()
        }.mapNotNull { it }
    }

    private fun Part.contentTypeOrNull(): ContentType? = runCatching { ContentType(contentType) }.getOrNull()

    /**
     * Falls back to "7bit" when the part is not a MimePart, has no transfer encoding, or reading
     * it fails.
     */
    private fun Part.encodingOrDefault(): String = runCatching { (this as? MimePart)?.encoding }
        .getOrNull()
        ?.lowercase(Locale.US)
        ?: "7bit"

    private fun Part.dispositionOrNull(): String? = runCatching { disposition }
        .getOrNull()
        ?.lowercase(Locale.US)

    /**
     * A size of zero or less (for example, when the size is unknown) is reported as 0.
     */
    private fun Part.sizeOrZero(): Long = runCatching { size }
        .getOrNull()
        ?.takeIf { it > 0 }
        ?.toLong()
        ?: 0L

    /**
     * Only the first instance of the header is read, and a blank value counts as absent.
     */
    private fun Part.firstHeader(name: String): String? = runCatching { (this as? MimePart)?.getHeader(name)?.firstOrNull()?.trim() }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }

    private data class Rfc2231Segment(val index: Int, val isEncoded: Boolean, val value: String)

    /**
     * Strips exactly one pair of enclosing double quotes. Escapes inside them are left as they
     * are.
     */
    private fun String.cleanParameterValue(): String {
        val trimmed = trim()
        return if (trimmed.length >= 2 && trimmed.startsWith('"') && trimmed.endsWith('"')) {
            trimmed.substring(1, trimmed.length - 1)
        } else {
            trimmed
        }
    }

    /**
     * NUL characters are removed, and an empty result or the literal "nil" (any case) counts as no
     * filename.
     */
    private fun String.normalizeDecodedFilename(): String? {
        val normalized = trim().replace("\u0000", "")
        return normalized.takeIf { it.isNotEmpty() && !it.equals("nil", ignoreCase = true) }
    }

    companion object {
        /**
         * These text subtypes are treated as attachments even when no disposition or filename is
         * present.
         */
        private val TEXT_ATTACHMENT_SUBTYPES = setOf("calendar", "vcard", "x-vcard", "csv", "rtf")
    }
}
