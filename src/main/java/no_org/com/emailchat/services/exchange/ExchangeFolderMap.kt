package no_org.com.emailchat.services.exchange

/** Discovered folders for a mailbox (canonical roles + additional mail folders). */
data class ExchangeFolderMap(
    val canonical: Map<EwsDistinguishedFolderId, EwsFolder>,
    val additionalMailFolders: List<EwsFolder>,
)
