/*
 * Pairs a resolved account profile with optional Exchange bootstrap metadata, which is null unless
 * given.
 */
package no_org.com.emailchat.services

import no_org.com.emailchat.models.ExchangeBootstrapMetadata

data class AccountBootstrapResult(
    val profile: ResolvedAccountProfile,
    val exchangeMetadata: ExchangeBootstrapMetadata? = null
)
