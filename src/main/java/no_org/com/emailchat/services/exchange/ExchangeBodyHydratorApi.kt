package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity

/**
 * Seam for callers that hydrate deferred-body Exchange notification-pull rows without depending
 * on the concrete class — see [ExchangeBodyHydrator].
 */
interface ExchangeBodyHydratorApi {
    /**
     * Fetch the full body/HTML for still-unhydrated Exchange notification-pull rows on [account]
     * (at most [limit] candidates) and write them back, flipping `bodyHydrationState` to `FULL`
     * on success. Returns the number of rows hydrated.
     */
    suspend fun hydratePending(account: AccountEntity, credential: String, limit: Int = 50): Int
}
