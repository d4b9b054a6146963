package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity

interface ExchangeMessageMapperApi {
    /** The item's headers and addresses, without its body. */
    fun toMetadata(payload: EwsMessageItem, accountMetadata: AccountEntity): ExchangeInboundMetadata

    /** The item's metadata with its body, cleaned for display. */
    fun toHydrated(item: EwsMessageItem, account: AccountEntity): ExchangeInboundHydrated
}
