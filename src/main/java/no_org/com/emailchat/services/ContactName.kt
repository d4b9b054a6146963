/*
 * Text helpers for contacts: a display label that falls back to the email, trimming to null, and
 * matching a search query against name parts and address.
 */
package no_org.com.emailchat.services

object ContactName {
    fun displayName(firstName: String?, lastName: String?, email: String): String =
        listOfNotNull(firstName?.trim()?.takeIf { it.isNotEmpty() }, lastName?.trim()?.takeIf { it.isNotEmpty() })
            .joinToString(" ")
            .ifBlank { email }

    fun normalize(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }

    fun matches(query: String, firstName: String?, lastName: String?, emailAddress: String): Boolean {
        val normalizedQuery = SearchNormalizer.normalize(query.trim())
        // An empty or blank query matches every contact.
        if (normalizedQuery.isNullOrEmpty()) return true
        val displayName = displayName(firstName, lastName, emailAddress)
        // Including the display name lets a query match the joined full name as well as each
        // single field.
        return listOf(firstName, lastName, displayName, emailAddress).any { field ->
            SearchNormalizer.normalize(field)?.contains(normalizedQuery) == true
        }
    }
}
