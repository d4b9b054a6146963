package no_org.com.emailchat.services

import no_org.com.emailchat.models.AccountEntity

/**
 * The account as stored by AuthManager, with the credential material it was validated with.
 */
data class FinalizedAuthSession(
    val account: AccountEntity,
    val credentialMaterial: AuthCredentialMaterial,
)
