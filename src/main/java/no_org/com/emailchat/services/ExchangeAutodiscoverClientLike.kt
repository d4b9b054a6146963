package no_org.com.emailchat.services

/**
 * Implementations return the EWS endpoints to probe for an address, best first. They may throw
 * AuthError.AutodiscoverFailed.
 */
interface ExchangeAutodiscoverClientLike {
    suspend fun resolveEndpoints(email: String): List<ExchangeEndpointCandidate>
}
