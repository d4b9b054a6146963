/*
 * Resolves the selected account from the id stored in settings, falling back to the DAO's active
 * account and saving that account's id as the new selection.
 */
package no_org.com.emailchat.services

import kotlinx.coroutines.flow.first
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.viewmodels.SelectedAccountProviding

class AppDataStore(
    private val accountDao: AccountDao,
    private val appSettings: AppSettings
) : SelectedAccountProviding {

    override suspend fun getSelectedAccount(): AccountEntity? {
        // Takes only the current setting value; a null id, or one matching no stored account,
        // falls through to the fallback.
        appSettings.selectedAccountId.first()?.let { id ->
            accountDao.getAccountById(id)?.let { return it }
        }

        // Fall back to the active account and remember it as the selection.
        return accountDao.getActiveAccount()?.also { account ->
            appSettings.setSelectedAccountId(account.id)
        }
    }

    /**
     * Only writes the setting; the next getSelectedAccount call reads it.
     */
    suspend fun setSelectedAccount(accountId: String?) {
        appSettings.setSelectedAccountId(accountId)
    }
}
