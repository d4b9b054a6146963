/*
 * Turns fetched MIME part bytes and a precomputed body-structure analysis into a ParsedMessage.
 * parseWithAnalysis decodes each text part the analysis lists. It skips x-emailchat+json parts and
 * parts whose bytes cannot be found. It then ranks the rest to pick one plain and one HTML body.
 * Attachment metadata passes straight through from the analysis.
 */
package no_org.com.emailchat.services

class MimeParser {
    fun parseWithAnalysis(
        fetchResult: MessageFetchResult,
        analysis: BodyStructureAnalysis,
    ): ParsedMessage {
        val textCandidates = mutableListOf<BodyTextCandidate>()
        // The index is taken before any skipping, so it keeps the analysis order and acts as the
        // last tie-breaker.
        analysis.textParts.forEachIndexed { index, partInfo ->
            val rawBytes = findPartData(fetchResult.bodyParts, partInfo.pathString) ?: return@forEachIndexed
            val subtype = partInfo.subtype
            if (subtype == "x-emailchat+json") return@forEachIndexed
            
            textCandidates += BodyTextCandidate(
                body = MimeTextDecoder.decodeBodyText(rawBytes, partInfo.charset),
                path = partInfo.path,
                subtype = subtype,
                isInMultipartAlternative = partInfo.isInMultipartAlternative,
                disposition = partInfo.disposition,
                hasFilename = partInfo.hasFilename,
                analyzerIndex = index,
            )
        }

        return ParsedMessage(
            textBody = selectBody(textCandidates, wantsHtml = false),
            htmlBody = selectBody(textCandidates, wantsHtml = true),
            attachmentMetadata = analysis.attachments,
        )
    }

    /**
     * Keys are tried in order: "1.2", "[1.2]", "BODY[1.2]", then the first key containing "[1.2]",
     * which covers other fetch-item prefixes.
     */
    private fun findPartData(parts: Map<String, ByteArray>, pathString: String): ByteArray? =
        parts[pathString] ?: parts["[$pathString]"] ?: parts["BODY[$pathString]"] ?: parts.entries.firstOrNull { it.key.contains("[$pathString]") }?.value

    private fun selectBody(
        candidates: List<BodyTextCandidate>,
        wantsHtml: Boolean,
    ): String? {
        // Only "html" counts as HTML, so every other text subtype competes as the plain body.
        val matching = candidates.filter { it.isHTML == wantsHtml }
        if (matching.isEmpty()) return null
        // Non-blank bodies win, but if all matching parts are blank one of them is still returned
        // rather than null.
        return matching.filter { !it.isEmpty }.ifEmpty { matching }
            .sortedWith { lhs, rhs -> compareCandidates(lhs, rhs) }
            .firstOrNull()
            ?.body
    }

    /**
     * Rank order: inside multipart/alternative, then inline or no disposition, then no filename,
     * then shallower path, then analysis order; for example, path [1,1] in an alternative beats
     * top-level [2].
     */
    private fun compareCandidates(lhs: BodyTextCandidate, rhs: BodyTextCandidate): Int {
        if (lhs.isInMultipartAlternative != rhs.isInMultipartAlternative) return if (lhs.isInMultipartAlternative) -1 else 1
        if (lhs.prefersInlineDisposition != rhs.prefersInlineDisposition) return if (lhs.prefersInlineDisposition) -1 else 1
        if (lhs.hasFilename != rhs.hasFilename) return if (!lhs.hasFilename) -1 else 1
        if (lhs.path.size != rhs.path.size) return lhs.path.size.compareTo(rhs.path.size)
        return lhs.analyzerIndex.compareTo(rhs.analyzerIndex)
    }

    private data class BodyTextCandidate(
        val body: String?,
        val path: List<Int>,
        val subtype: String,
        val isInMultipartAlternative: Boolean,
        val disposition: String?,
        val hasFilename: Boolean,
        val analyzerIndex: Int,
    ) {
        val isHTML: Boolean get() = subtype == "html"
        /**
         * A missing disposition counts as inline; the comparison is case-sensitive.
         */
        val prefersInlineDisposition: Boolean get() = disposition == null || disposition == "inline"
        val isEmpty: Boolean get() = body == null || body.trim().isEmpty()
    }
}
