/*
 * Declares a suspending contract that resolves an account's mailbox folders, given a credential
 * string.
 */
package no_org.com.emailchat.services.exchange

import no_org.com.emailchat.models.AccountEntity

interface ExchangeFolderDiscoveryApi {
    suspend fun discover(account: AccountEntity, credential: String): ExchangeFolderMap
}
