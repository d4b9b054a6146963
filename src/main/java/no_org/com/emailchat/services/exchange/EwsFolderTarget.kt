package no_org.com.emailchat.services.exchange

/**
 * Represents an EWS folder reference using either:
 *
 * - distinguished folder name
 * - item id ([id] / [changeKey])
 */
sealed class EwsFolderTarget {
    /**
     * Reference by distinguished folder identifier.
     */
    data class Distinguished(val id: EwsDistinguishedFolderId) : EwsFolderTarget()

    /**
     * Reference by EWS item id.
     */
    data class Id(val id: String, val changeKey: String? = null) : EwsFolderTarget()
}
