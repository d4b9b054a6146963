/*
 * Connection settings stamped with validatedAt: optional discovered URLs and hints, advertised
 * auth scheme names, and one non-null selected TransportAuthScheme.
 */
package no_org.com.emailchat.models

import java.time.Instant

data class ExchangeBootstrapMetadata(
    val autodiscoverUrl: String?,
    val ewsUrl: String?,
    val advertisedAuthSchemes: List<String>,
    val selectedAuthScheme: TransportAuthScheme,
    val loginUsernameHint: String?,
    val exchangeServerVersionHint: String?,
    val validatedAt: Instant
)
