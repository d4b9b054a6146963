/*
 * Decides, per account, which Exchange folders a live poll should target. Discovered folders are
 * split into a fast tier (Inbox and Sent Items), which is polled every time, and a slow tier
 * (other mail folders), which is added only after the refresh interval has passed since the last
 * completed slow-tier poll. Discovery results are cached per account under a mutex and are
 * rediscovered once the same interval has elapsed. Callers resolve a decision, run the poll, then
 * report the result so that the slow-tier timestamp can advance; reset drops an account's cache.
 */
package no_org.com.emailchat.services

import java.util.UUID

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.services.exchange.EwsDistinguishedFolderId
import no_org.com.emailchat.services.exchange.ExchangeFolderDiscoveryApi

internal class ExchangeLivePollScopeResolver(
    private val folderDiscovery: ExchangeFolderDiscoveryApi,
    private val slowTierRefreshIntervalMillis: Long = DEFAULT_SLOW_TIER_REFRESH_INTERVAL_MILLIS
) : ExchangeLivePollScopeResolving {
    private data class CacheEntry(
        val fastTierFolderIds: Set<String>,
        val slowTierFolderIds: Set<String>,
        val lastDiscoveryAt: Long,
        val lastSuccessfulSlowTierPollAt: Long?
    )

    private val mutex = Mutex()
    private val cacheByAccount = mutableMapOf<UUID, CacheEntry>()

    override suspend fun resolveDecision(
        account: AccountEntity,
        credential: String,
        now: Long
    ): ExchangeLivePollDecision {
        val cacheEntry = refreshedCacheIfNeeded(account, credential, now)
        /**
         * A null timestamp (no completed slow-tier poll since discovery or reset) makes the slow
         * tier due. With the default 120000 ms, a last poll at 1000 and now at 121000 gives 120000
         * >= 120000, so the slow tier is due.
         */
        val slowTierDue = cacheEntry.lastSuccessfulSlowTierPollAt
            ?.let { now - it >= slowTierRefreshIntervalMillis }
            ?: true
        /**
         * If neither Inbox nor Sent Items was found, the targets stay null and the decision is
         * marked as including the slow tier.
         */
        if (cacheEntry.fastTierFolderIds.isEmpty()) {
            return ExchangeLivePollDecision(
                targetMailboxes = null,
                includesSlowTier = true
            )
        }

        val folderIds = if (slowTierDue) {
            // Builds a new set so the cached fast-tier set is not mutated, and keeps the fast-tier
            // ids first.
            LinkedHashSet(cacheEntry.fastTierFolderIds).apply {
                addAll(cacheEntry.slowTierFolderIds)
            }
        } else {
            cacheEntry.fastTierFolderIds
        }
        return ExchangeLivePollDecision(
            targetMailboxes = folderIds,
            includesSlowTier = slowTierDue
        )
    }

    override suspend fun recordLivePollResult(
        result: SyncRefreshResult,
        accountId: UUID,
        decision: ExchangeLivePollDecision,
        completedAt: Long
    ) {
        // Only completed polls that included the slow tier advance the timestamp, so failed or
        // fast-only polls leave the slow tier due.
        if (!decision.includesSlowTier) {
            return
        }

        if (result !is SyncRefreshResult.Completed) {
            return
        }

        mutex.withLock {
            // If the entry was reset while the poll ran, the result is dropped.
            val cacheEntry = cacheByAccount[accountId] ?: return
            cacheByAccount[accountId] = cacheEntry.copy(
                lastSuccessfulSlowTierPollAt = completedAt
            )
        }
    }

    override suspend fun reset(accountId: UUID) {
        mutex.withLock {
            cacheByAccount.remove(accountId)
        }
    }

    private suspend fun refreshedCacheIfNeeded(
        account: AccountEntity,
        credential: String,
        now: Long
    ): CacheEntry {
        // The lock is released during discovery, so concurrent calls for one account may both
        // discover; the later write wins.
        val cachedEntry = mutex.withLock {
            cacheByAccount[account.id]
        }
        if (
            cachedEntry != null &&
            now - cachedEntry.lastDiscoveryAt < slowTierRefreshIntervalMillis
        ) {
            return cachedEntry
        }

        val discoveredFolders = folderDiscovery.discover(account, credential)
        // Inbox and Sent Items are polled every time; other mail folders only when the slow tier is due.
        val fastTierFolderIds = listOfNotNull(
            discoveredFolders.canonical[EwsDistinguishedFolderId.INBOX]?.id,
            discoveredFolders.canonical[EwsDistinguishedFolderId.SENT_ITEMS]?.id
        ).toSet()
        val slowTierFolderIds = discoveredFolders.additionalMailFolders
            .map { it.id }
            .toSet()
        val updatedEntry = mutex.withLock {
            val updatedEntry = CacheEntry(
                fastTierFolderIds = fastTierFolderIds,
                slowTierFolderIds = slowTierFolderIds,
                lastDiscoveryAt = now,
                lastSuccessfulSlowTierPollAt = cacheByAccount[account.id]?.lastSuccessfulSlowTierPollAt
            )
            cacheByAccount[account.id] = updatedEntry
            updatedEntry
        }
        return updatedEntry
    }

    private companion object {
        const val DEFAULT_SLOW_TIER_REFRESH_INTERVAL_MILLIS = 120_000L
    }
}
