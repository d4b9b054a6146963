package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.EWSBodyKind

/** Inbound item metadata together with its hydrated body. */
data class ExchangeInboundHydrated(
    val metadata: ExchangeInboundMetadata,
    val bodyText: String?,
    val bodyHtml: String?,
    val bodyKindHint: EWSBodyKind?,
)
