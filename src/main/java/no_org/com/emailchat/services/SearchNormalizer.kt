package no_org.com.emailchat.services

import java.text.Normalizer
import java.util.Locale

object SearchNormalizer {
    // One or more non-spacing combining marks, as left behind by NFD decomposition.
    private val combiningMarks = Regex("\\p{Mn}+")

    /**
     * Folds accents and case for matching. For example, "Café" gives "cafe". Null and empty input
     * come back unchanged.
     */
    fun normalize(text: String?): String? {
        if (text.isNullOrEmpty()) return text
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        val stripped = combiningMarks.replace(normalized, "")
        // Locale.ROOT keeps casing the same on every device locale, such as Turkish dotted and
        // dotless i.
        return stripped.lowercase(Locale.ROOT)
    }
}
