package no_org.com.emailchat.services

/**
 * One EWS endpoint to probe, with the autodiscover URL it came from when there is one.
 */
data class ExchangeEndpointCandidate(
    val ewsUrl: String,
    val autodiscoverUrl: String? = null,
    val source: ExchangeEndpointSource,
)
