/*
 * Resolves login credentials for mail accounts. Password accounts are read straight from the
 * credential store. OAuth accounts get a token set that is cached in memory per account and
 * refreshed through the refresher when the caller forces it, when the access token is blank, or
 * when it is close to expiry. One mutex guards both the token cache and the map of in-flight
 * refreshes, while store and network calls run outside it. Refreshes run in a scope owned by the
 * resolver, so concurrent callers for one account share a single deferred result.
 */
package no_org.com.emailchat.services

import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.models.CredentialKind
import no_org.com.emailchat.models.ProviderType

/**
 * Resolves usable credentials for an account, refreshing OAuth tokens when required.
 */
class CredentialResolver(
    private val credentialStore: CredentialStore,
    private val oauthTokenRefresher: OAuthTokenRefreshing,
    private val clock: Clock = Clock.systemUTC(),
    private val refreshLeadTime: Duration = Duration.ofMinutes(5),
    private val oauthProviderMetadataProvider: (ProviderType) -> OAuthProviderMetadata =
        OAuthProviderRegistry::metadataFor
) {
    /**
     * Guards both maps below; it is released before any store or refresher call, so slow I/O never
     * blocks other accounts.
     */
    private val mutex = Mutex()
    private val cachedOAuthTokenSets = mutableMapOf<UUID, OAuthTokenSet>()
    private val inFlightRefreshes = mutableMapOf<UUID, Deferred<OAuthTokenSet>>()
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun resolveForAccount(account: AccountEntity): ResolvedAccountCredentials? {
        val fallbackUsername = account.loginUsername ?: account.emailAddress

        return when (account.credentialKind) {
            CredentialKind.PASSWORD -> {
                // A missing password yields null, whereas a missing OAuth token set throws
                // TokenExpired in loadOAuthTokenSet.
                val passwordCredential = credentialStore.getPasswordCredential(account.id) ?: return null
                ResolvedAccountCredentials(
                    accountId = account.id,
                    credentialKind = CredentialKind.PASSWORD,
                    loginUsername = passwordCredential.username.ifBlank { fallbackUsername },
                    password = passwordCredential.password
                )
            }

            CredentialKind.OAUTH_TOKEN_SET -> resolveOAuthCredentials(account, forceRefresh = false)
        }
    }

    suspend fun refreshedForAccount(account: AccountEntity): ResolvedAccountCredentials? {
        return when (account.credentialKind) {
            // Password credentials have nothing to refresh, so this simply resolves them again.
            CredentialKind.PASSWORD -> resolveForAccount(account)
            CredentialKind.OAUTH_TOKEN_SET -> resolveOAuthCredentials(account, forceRefresh = true)
        }
    }

    suspend fun invalidateCachedCredential(accountId: UUID) {
        // remove returns the in-flight deferred, if any, and cancelling it makes every caller
        // awaiting it fail with a cancellation exception.
        mutex.withLock {
            cachedOAuthTokenSets.remove(accountId)
            inFlightRefreshes.remove(accountId)
        }?.cancel()
    }

    private suspend fun resolveOAuthCredentials(
        account: AccountEntity,
        forceRefresh: Boolean
    ): ResolvedAccountCredentials {
        val tokenSet = loadOAuthTokenSet(account.id)
        // A blank access token or one expiring within the lead time forces a refresh even when
        // forceRefresh is false.
        val resolvedTokenSet = if (forceRefresh || !canBeUsedWithoutRefresh(tokenSet)) {
            refreshOAuthTokenSet(account, tokenSet)
        } else {
            tokenSet
        }

        return ResolvedAccountCredentials(
            accountId = account.id,
            credentialKind = CredentialKind.OAUTH_TOKEN_SET,
            loginUsername = account.loginUsername ?: account.emailAddress,
            oauthTokenSet = resolvedTokenSet
        )
    }

    private suspend fun loadOAuthTokenSet(accountId: UUID): OAuthTokenSet {
        mutex.withLock {
            cachedOAuthTokenSets[accountId]
        }?.let { return it }

        // The store is read without the lock, so the cache is checked again and an entry another
        // coroutine stored meanwhile, such as a fresh refresh result, wins over this read.
        val tokenSet = credentialStore.getOAuthTokenSet(accountId) ?: throw AuthError.TokenExpired()
        return mutex.withLock {
            cachedOAuthTokenSets[accountId] ?: tokenSet.also { cachedOAuthTokenSets[accountId] = it }
        }
    }

    private suspend fun refreshOAuthTokenSet(
        account: AccountEntity,
        currentTokenSet: OAuthTokenSet
    ): OAuthTokenSet = coroutineScope {
        // Concurrent callers for the same account share one in-flight refresh.
        val refreshDeferred = mutex.withLock {
            // Started in the resolver's own scope, so no single caller's cancellation ends it;
            // later callers for the same account await this deferred instead of starting their own.
            inFlightRefreshes[account.id] ?: refreshScope.async(Dispatchers.IO) {
                // Only the first caller's currentTokenSet is used; later callers reuse this result
                // even if they loaded a different set.
                performOAuthRefresh(account, currentTokenSet)
            }.also { startedDeferred ->
                inFlightRefreshes[account.id] = startedDeferred
            }
        }

        try {
            refreshDeferred.await()
        } finally {
            // The identity check keeps a newer refresh, started after an invalidation, from being
            // removed by a caller that awaited the older one.
            mutex.withLock {
                if (inFlightRefreshes[account.id] === refreshDeferred) {
                    inFlightRefreshes.remove(account.id)
                }
            }
        }
    }

    private suspend fun performOAuthRefresh(
        account: AccountEntity,
        currentTokenSet: OAuthTokenSet
    ): OAuthTokenSet {
        // A missing or whitespace-only refresh token cannot be exchanged, so the account is
        // reported as expired.
        val refreshToken = currentTokenSet.refreshToken
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: throw AuthError.TokenExpired()

        val providerMetadata = oauthProviderMetadataProvider(account.providerType)
        val refreshedTokenSet = oauthTokenRefresher.refreshAccessToken(
            providerMetadata = providerMetadata,
            refreshToken = refreshToken,
            fallbackScopes = currentTokenSet.grantedScopes.ifEmpty { providerMetadata.scopes }
        )

        // Keep the previous refresh token when the provider does not issue a new one.
        val normalizedTokenSet = if (refreshedTokenSet.refreshToken.isNullOrBlank()) {
            refreshedTokenSet.copy(refreshToken = refreshToken)
        } else {
            refreshedTokenSet
        }

        // Stored before caching; if the store throws, the cache keeps the old set and every caller
        // awaiting this refresh gets the error.
        credentialStore.storeOAuthTokenSet(account.id, normalizedTokenSet)
        mutex.withLock {
            cachedOAuthTokenSets[account.id] = normalizedTokenSet
        }
        return normalizedTokenSet
    }

    private fun canBeUsedWithoutRefresh(tokenSet: OAuthTokenSet): Boolean {
        if (tokenSet.accessToken.trim().isEmpty()) {
            return false
        }

        // A token with no expiry is treated as usable indefinitely.
        val expiresAt = tokenSet.expiresAt ?: return true
        // With the default 5-minute lead at 12:00, a token expiring at 12:04 fails the check and
        // is refreshed, while one expiring at 12:06 is used as is.
        return expiresAt.isAfter(Instant.now(clock).plus(refreshLeadTime))
    }

}
