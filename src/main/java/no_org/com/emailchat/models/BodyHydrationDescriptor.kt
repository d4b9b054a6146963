/*
 * Says how to load a body: stored IMAP text parts, or an EWS item id, changeKey and kind.
 */
package no_org.com.emailchat.models

sealed class BodyHydrationDescriptor {
    data class Imap(
        val textParts: List<StoredTextPartDescriptor>
    ) : BodyHydrationDescriptor()

    data class Ews(
        val itemId: String,
        val changeKey: String?,
        val bodyKind: EWSBodyKind
    ) : BodyHydrationDescriptor()
}
