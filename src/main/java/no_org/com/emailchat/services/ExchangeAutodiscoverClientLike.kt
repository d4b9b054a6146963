package no_org.com.emailchat.services

interface ExchangeAutodiscoverClientLike {
    /**
     * Candidates in the order to probe them; may throw [AuthError.AutodiscoverFailed].
     */
    suspend fun resolveEndpoints(email: String): List<ExchangeEndpointCandidate>
}
