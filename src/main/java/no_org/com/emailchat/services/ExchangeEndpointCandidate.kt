package no_org.com.emailchat.services

/**
 * An EWS URL to probe, with the autodiscover URL that named it, if any.
 */
data class ExchangeEndpointCandidate(
    val ewsUrl: String,
    val autodiscoverUrl: String? = null,
    val source: ExchangeEndpointSource,
)
