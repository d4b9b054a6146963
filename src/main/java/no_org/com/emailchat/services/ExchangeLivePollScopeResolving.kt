/*
 * Contract for choosing each live poll's target folders per account, recording completed results
 * against the decision that produced them, and clearing per-account state.
 */
package no_org.com.emailchat.services

import java.util.UUID

import no_org.com.emailchat.models.AccountEntity

internal interface ExchangeLivePollScopeResolving {
    suspend fun resolveDecision(
        account: AccountEntity,
        credential: String,
        now: Long
    ): ExchangeLivePollDecision

    suspend fun recordLivePollResult(
        result: SyncRefreshResult,
        accountId: UUID,
        decision: ExchangeLivePollDecision,
        completedAt: Long
    )

    suspend fun reset(accountId: UUID)
}
