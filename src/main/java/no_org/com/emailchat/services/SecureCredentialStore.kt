/*
 * Persists per-account login credentials as JSON strings in encrypted shared preferences, with
 * each entry keyed by a kind prefix plus the account UUID. Password credentials are serialized
 * directly with Gson. OAuth token sets go through a private mirror type that stores the expiry as
 * epoch milliseconds and restores defaults when reading. The encrypted preferences are built
 * lazily, so the master key and the file are set up on the first read or write rather than at
 * construction.
 */
package no_org.com.emailchat.services

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID

class SecureCredentialStore(context: Context) : CredentialStore {

    private val gson = Gson()

    /**
     * Uses the application context for both the master key and the preferences. Keys are encrypted
     * with the deterministic AES256-SIV scheme, so the same account key always maps to the same
     * stored entry and lookups work.
     */
    private val preferences: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context.applicationContext,
            PREFERENCES_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // An account holds either a password or an OAuth token set; storing one drops the other.
    override fun storePasswordCredential(accountId: UUID, credential: PasswordCredential) {
        preferences.edit()
            .putString(passwordKey(accountId), gson.toJson(credential))
            .remove(oauthKey(accountId))
            .apply()
    }

    /**
     * Returns null when no password entry exists, which includes after storeOAuthTokenSet has
     * removed it.
     */
    override fun getPasswordCredential(accountId: UUID): PasswordCredential? =
        preferences.getString(passwordKey(accountId), null)
            ?.let { payload -> gson.fromJson(payload, PasswordCredential::class.java) }

    /**
     * Converts through StoredOAuthTokenSet so the expiry is written as a Long of epoch
     * milliseconds.
     */
    override fun storeOAuthTokenSet(accountId: UUID, tokenSet: OAuthTokenSet) {
        preferences.edit()
            .putString(oauthKey(accountId), gson.toJson(StoredOAuthTokenSet.from(tokenSet)))
            .remove(passwordKey(accountId))
            .apply()
    }

    override fun getOAuthTokenSet(accountId: UUID): OAuthTokenSet? {
        val payload = preferences.getString(oauthKey(accountId), null) ?: return null
        return gson.fromJson(payload, StoredOAuthTokenSet::class.java).toOAuthTokenSet()
    }

    /**
     * Removing keys that are absent has no effect, so this is harmless for an account that has no
     * stored credentials; apply() commits the change asynchronously.
     */
    override fun deleteCredentials(accountId: UUID) {
        preferences.edit()
            .remove(passwordKey(accountId))
            .remove(oauthKey(accountId))
            .apply()
    }

    /**
     * The two prefixes keep an account's password entry and OAuth entry under different keys.
     */
    private fun passwordKey(accountId: UUID): String = "password:$accountId"

    private fun oauthKey(accountId: UUID): String = "oauth:$accountId"

    /**
     * Every field except accessToken is nullable, so stored payloads that lack those fields can
     * still be read back.
     */
    private data class StoredOAuthTokenSet(
        val accessToken: String,
        val refreshToken: String?,
        val idToken: String?,
        val expiresAtEpochMillis: Long?,
        val tokenType: String?,
        val grantedScopes: List<String>?
    ) {
        /**
         * Restores defaults for missing values: a null tokenType becomes "Bearer" and null scopes
         * become an empty list. An expiresAtEpochMillis of 1500 becomes the Instant 1.5 seconds
         * after the epoch.
         */
        fun toOAuthTokenSet(): OAuthTokenSet =
            OAuthTokenSet(
                accessToken = accessToken,
                refreshToken = refreshToken,
                idToken = idToken,
                expiresAt = expiresAtEpochMillis?.let(Instant::ofEpochMilli),
                tokenType = tokenType ?: "Bearer",
                grantedScopes = grantedScopes ?: emptyList()
            )

        companion object {
            fun from(tokenSet: OAuthTokenSet): StoredOAuthTokenSet =
                StoredOAuthTokenSet(
                    accessToken = tokenSet.accessToken,
                    refreshToken = tokenSet.refreshToken,
                    idToken = tokenSet.idToken,
                    expiresAtEpochMillis = tokenSet.expiresAt?.toEpochMilli(),
                    tokenType = tokenSet.tokenType,
                    grantedScopes = tokenSet.grantedScopes
                )
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "emailchat_secure_credentials"
    }
}
