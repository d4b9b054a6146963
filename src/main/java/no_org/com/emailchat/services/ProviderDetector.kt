/*
 * Maps an email address to a known provider configuration by its domain; when nothing matches, the
 * account needs manual configuration.
 */
package no_org.com.emailchat.services

import java.util.Locale

import no_org.com.emailchat.models.ProviderConfig

class ProviderDetector(
    private val knownProviders: List<ProviderConfig> = KnownProviders.getAll(),
) {
    fun detect(emailAddress: String): ProviderConfig? {
        val normalizedDomain = normalizedDomain(emailAddress) ?: return null
        return knownProviders.firstOrNull { provider -> normalizedDomain in provider.domains }
    }

    fun requiresManualConfiguration(emailAddress: String): Boolean {
        return detect(emailAddress) == null
    }

    fun normalizedDomain(emailAddress: String): String? {
        val atIndex = emailAddress.lastIndexOf('@')
        if (atIndex <= 0 || atIndex == emailAddress.lastIndex) {
            return null
        }

        // Locale.US keeps lowercasing free of language-specific case rules.
        return emailAddress.substring(atIndex + 1).trim().lowercase(Locale.US)
    }
}
