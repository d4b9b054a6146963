package no_org.com.emailchat.viewmodels

import android.util.Patterns
import java.util.HashMap
import java.util.UUID
import no_org.com.emailchat.models.MessageType
import no_org.com.emailchat.services.ConversationRowSnapshot
import no_org.com.emailchat.services.TextLinkSpan

/**
 * Detects emails and URLs in text-message bodies and attaches them to the
 * conversation rows as {@link TextLinkSpan}s:
 *
 *   1. Match {@code EMAIL_ADDRESS} and then {@code WEB_URL} patterns against
 *      the text.
 *   2. Drop URL matches that overlap an email match — emails win.
 *   3. Encode each match as a {@link TextLinkSpan}; emails get a {@code
 *      mailto:} prefix, URLs without a scheme get {@code https://}.
 *
 * Memoization is handled by {@code linkifyRows} below, which builds a per-row
 * cache keyed by message ID and reuses it when the displayed text is unchanged.
 */
object MessageLinkifier {

    private val SCHEME_PREFIX = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    /**
     * Returns the list of detected links for a single string. Empty when no
     * email/URL is present or when the input is blank.
     */
    fun detect(text: String): List<TextLinkSpan> {
        if (text.isBlank()) return emptyList()
        val candidates = mutableListOf<TextLinkSpan>()

        // ── Emails ───────────────────────────────────────────────────────
        val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(text)
        // Emails are collected first so the URL pass can test for overlap against them.
        while (emailMatcher.find()) {
            val href = "mailto:${text.substring(emailMatcher.start(), emailMatcher.end())}"
            candidates.add(TextLinkSpan(emailMatcher.start(), emailMatcher.end(), href))
        }

        // ── URLs ─────────────────────────────────────────────────────────
        val urlMatcher = Patterns.WEB_URL.matcher(text)
        outer@ while (urlMatcher.find()) {
            val s = urlMatcher.start(); val e = urlMatcher.end()
            // Skip URLs that overlap an existing email range — emails win.
            for (existing in candidates) {
                // Ranges are half-open, so spans that only touch, such as [0,13) and [13,20), do
                // not overlap. The URL is kept.
                if (existing.start < e && s < existing.end) continue@outer
            }
            val raw = text.substring(s, e)
            val href = if (SCHEME_PREFIX.containsMatchIn(raw)) raw else "https://$raw"
            candidates.add(TextLinkSpan(s, e, href))
        }

        // Sort by start offset.
        return candidates.sortedBy { it.start }
    }

    /**
     * Memoized linkify over a list of rows. The supplied {@code cache} maps a
     * message ID to its previously-linkified {@code (sourceText, links)}
     * pair; rows whose body is unchanged skip detection entirely. The
     * returned cache should be passed back on the next call.
     */
    fun linkifyRows(
        rows: List<ConversationRowSnapshot>,
        cache: Map<UUID, LinkifiedBody>
    ): Pair<List<ConversationRowSnapshot>, Map<UUID, LinkifiedBody>> {
        // Built fresh on each call, so rows that are no longer shown drop out of the returned
        // cache.
        val nextCache = HashMap<UUID, LinkifiedBody>(rows.size)
        val linked = rows.map { row ->
            if (row.type != MessageType.TEXT) {
                row
            } else {
                // A null body is treated as "", which caches an empty link list.
                val source = row.displayText.orEmpty()
                // An edited body misses the cache and is detected again.
                val cached = cache[row.id]?.takeIf { it.sourceText == source }
                val body = cached ?: LinkifiedBody(source, detect(source))
                nextCache[row.id] = body
                // Rows with no links are returned as the same instance, with no copy made.
                if (body.links.isEmpty()) row else row.copy(linkSpans = body.links)
            }
        }
        return linked to nextCache
    }

    /** Per-row link cache entry; reused only while the body text is unchanged. */
    data class LinkifiedBody(
        val sourceText: String,
        val links: List<TextLinkSpan>
    )
}
