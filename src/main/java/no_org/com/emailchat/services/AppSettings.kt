/*
 * Stores two app-wide preferences, the selected account id and whether onboarding is finished, in
 * a Preferences DataStore file. Each is exposed as a Flow that emits again whenever the stored
 * data changes. Writes go through suspend setters, each of which runs one atomic edit. The UUID is
 * kept as a string and parsed on read, so unreadable text behaves like no selection.
 */
package no_org.com.emailchat.services

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

class AppSettings(
    context: Context
) {
    /**
     * Only one DataStore may be active per file in a process, so a second AppSettings over the
     * same name would fail on use.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        produceFile = { context.applicationContext.preferencesDataStoreFile(DATASTORE_NAME) }
    )

    val selectedAccountId: Flow<UUID?> = dataStore.data
        .catch {
            // A read failure falls back to empty preferences; anything else propagates.
            if (it is IOException) emit(emptyPreferences()) else throw it
        }
        .map { preferences ->
            preferences[SELECTED_ACCOUNT_ID]?.let(::parseUuid)
        }

    val hasCompletedOnboarding: Flow<Boolean> = dataStore.data
        .catch {
            if (it is IOException) emit(emptyPreferences()) else throw it
        }
        .map { preferences ->
            preferences[HAS_COMPLETED_ONBOARDING] ?: false
        }

    suspend fun setSelectedAccountId(accountId: UUID?) {
        dataStore.edit { preferences ->
            if (accountId == null) {
                preferences.remove(SELECTED_ACCOUNT_ID)
            } else {
                preferences[SELECTED_ACCOUNT_ID] = accountId.toString()
            }
        }
    }

    /**
     * Null or unparseable text becomes null, so the call clears the stored selection instead of
     * failing.
     */
    suspend fun setSelectedAccountId(accountId: String?) {
        setSelectedAccountId(accountId?.let(::parseUuid))
    }

    suspend fun setHasCompletedOnboarding(completed: Boolean) {
        dataStore.edit { preferences ->
            preferences[HAS_COMPLETED_ONBOARDING] = completed
        }
    }

    companion object {
        private const val DATASTORE_NAME = "app_settings"
        private val SELECTED_ACCOUNT_ID = stringPreferencesKey("selected_account_id")
        private val HAS_COMPLETED_ONBOARDING = booleanPreferencesKey("has_completed_onboarding")

        private fun parseUuid(raw: String): UUID? {
            return runCatching { UUID.fromString(raw) }.getOrNull()
        }
    }
}
