/*
 * Both methods copy an EwsMessageItem field by field into the records that sync and body hydration
 * store. toHydrated builds its metadata through toMetadata and adds the body after passing it
 * through bodyCleaner.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.EWSBodyKind
import no_org.com.emailchat.services.BodyCleaner

/**
 * Maps EWS items to the inbound records sync and body hydration store.
 */
class ExchangeMessageMapper(
    private val bodyCleaner: BodyCleaner,
) : ExchangeMessageMapperApi {

    /**
     * fromDisplayName is null when the item has no from mailbox; every other field is copied as it
     * is.
     */
    override fun toMetadata(payload: EwsMessageItem, accountMetadata: AccountEntity): ExchangeInboundMetadata =
        ExchangeInboundMetadata(
            itemId = payload.itemId,
            parentFolderId = payload.parentFolderId,
            itemClass = payload.itemClass,
            internetMessageId = payload.internetMessageId,
            subject = payload.subject,
            fromEmail = payload.fromEmail,
            fromDisplayName = payload.fromMailbox?.displayName,
            toRecipients = payload.toRecipients,
            ccRecipients = payload.ccRecipients,
            sentDate = payload.sentDate,
            receivedDate = payload.receivedDate,
            isRead = payload.isRead,
            hasAttachments = payload.hasAttachments,
            attachmentMetadata = payload.attachments,
            internetHeaders = payload.internetHeaders,
            conversationId = payload.conversationId,
            bodyPreview = payload.bodyPreview,
        )

    /**
     * bodyText is the cleaned text of either body kind, or null when nothing is left after
     * cleaning; bodyHtml keeps an HTML body as sent.
     */
    override fun toHydrated(item: EwsMessageItem, account: AccountEntity): ExchangeInboundHydrated {
        val body = item.body
        // False when there is no body, so a missing body gives null text, null HTML and a null
        // hint.
        val isHtml = body?.kind == EWSBodyKind.HTML
        // Example: a plain-text body that cleans down to spaces gives null bodyText and null
        // bodyHtml, while bodyKindHint still names its kind.
        return ExchangeInboundHydrated(
            metadata = toMetadata(item, account),
            bodyText = body?.let { bodyCleaner.clean(it.content, isHtml) }?.takeIf { it.isNotBlank() },
            bodyHtml = body?.content?.takeIf { isHtml },
            bodyKindHint = body?.kind,
        )
    }
}
