/*
 * Contract for keeping credentials per account, keyed by account id, with separate get and store
 * pairs for OAuth token sets and password credentials.
 */
package no_org.com.emailchat.services

import java.util.UUID

interface CredentialStore {
    fun getOAuthTokenSet(accountId: UUID): OAuthTokenSet?
    fun storeOAuthTokenSet(accountId: UUID, tokenSet: OAuthTokenSet)
    fun getPasswordCredential(accountId: UUID): PasswordCredential?
    fun storePasswordCredential(accountId: UUID, credential: PasswordCredential)
    fun deleteCredentials(accountId: UUID)
}
