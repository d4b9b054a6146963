package no_org.com.emailchat.services

import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType

// Protocol defaults for known providers
object KnownProviders {
    private val all: List<ProviderConfig> = ProviderConfig.knownProviders

    fun getAll(): List<ProviderConfig> = all

    /** The provider's known Sent-folder path, or null when there is none. */
    fun knownSentFolderPath(providerType: ProviderType): String? =
        when (providerType) {
            // This when has no else branch, so adding a ProviderType fails compilation until it is
            // mapped here.
            ProviderType.GMAIL -> "[Gmail]/Sent Mail"
            ProviderType.YAHOO -> "Sent"
            ProviderType.YANDEX, ProviderType.MAILRU -> "Отправленные"
            ProviderType.PROTONMAIL -> "Sent"
            // CUSTOM yields null because there is no fixed path for it.
            ProviderType.CUSTOM -> null
        }
}
