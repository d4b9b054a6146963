/*
 * Backs a settings screen for one account, identified by the constructor's accountId. It exposes
 * the account list and the active account as StateFlows, along with storage usage, one error
 * message and several busy flags. Public actions each launch a coroutine in viewModelScope that
 * sets a flag, calls the data provider, then resets the flag in finally. Storage usage loads at
 * construction and is reloaded after each successful clear. Account removal always runs the
 * removal preparer before the provider deletes the account.
 */
package no_org.com.emailchat.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.services.AccountRemovalPreparing
import no_org.com.emailchat.services.SettingsDataProviding
import no_org.com.emailchat.services.SettingsStorageUsage

class SettingsViewModel(
    private val accountId: UUID,
    private val context: Context,
    private val dataProvider: SettingsDataProviding,
    private val accountRemovalPreparer: AccountRemovalPreparing
) : ViewModel() {
    /**
     * Holds null until the observed flow first emits, and keeps the upstream alive for 5 seconds
     * after the last collector stops, so brief resubscriptions reuse it.
     */
    val activeAccount: StateFlow<AccountEntity?> = dataProvider.observeAccountById(accountId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Starts as an empty list, and removeAccount reads its current value.
     */
    val accounts: StateFlow<List<AccountEntity>> = dataProvider.observeAllAccounts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _storageUsage = MutableStateFlow<SettingsStorageUsage?>(null)
    val storageUsage: StateFlow<SettingsStorageUsage?> = _storageUsage.asStateFlow()

    /**
     * This one slot is shared by loads and both clears, and each of them resets it to null when it
     * starts.
     */
    private val _storageErrorMessage = MutableStateFlow<String?>(null)
    val storageErrorMessage: StateFlow<String?> = _storageErrorMessage.asStateFlow()

    private val _isRefreshingStorageUsage = MutableStateFlow(false)
    val isRefreshingStorageUsage: StateFlow<Boolean> = _isRefreshingStorageUsage.asStateFlow()

    private val _isClearingMediaCache = MutableStateFlow(false)
    val isClearingMediaCache: StateFlow<Boolean> = _isClearingMediaCache.asStateFlow()

    private val _isClearingMessages = MutableStateFlow(false)
    val isClearingMessages: StateFlow<Boolean> = _isClearingMessages.asStateFlow()

    /**
     * Both removeAccount and resetAndSignOut check and set this flag, so while either one runs,
     * calls to either return immediately.
     */
    private val _isRemovingAccount = MutableStateFlow(false)
    val isRemovingAccount: StateFlow<Boolean> = _isRemovingAccount.asStateFlow()

    init {
        // Loads usage once on creation, so the screen has figures without an explicit refresh.
        refreshStorageUsage()
    }

    fun refreshStorageUsage() {
        // Skips a new load while one is marked running.
        if (_isRefreshingStorageUsage.value) return
        viewModelScope.launch {
            loadStorageUsage()
        }
    }

    fun removeAccount(
        targetAccountId: UUID,
        onSwitchToAccount: (UUID) -> Unit,
        onLogout: () -> Unit
    ) {
        if (_isRemovingAccount.value) return
        viewModelScope.launch {
            _isRemovingAccount.value = true
            try {
                // Both values are read before deletion. For example, with accounts [A, B] where A
                // is active, removing A picks B and switches to it; removing B calls neither
                // callback.
                val removingActive = targetAccountId == accountId
                val nextAccount = accounts.value.firstOrNull { it.id != targetAccountId }
                // Preparation runs first, so the account still exists while it is torn down.
                accountRemovalPreparer.prepareForAccountRemoval(targetAccountId)
                dataProvider.removeAccount(targetAccountId)
                if (removingActive) {
                    if (nextAccount != null) {
                        onSwitchToAccount(nextAccount.id)
                    } else {
                        onLogout()
                    }
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the scope is not treated as a failed removal.
                throw cancellation
            } catch (_: Exception) {
                // The account stays and the screen is left as it is.
            } finally {
                // Runs even when preparation or removal throws.
                _isRemovingAccount.value = false
            }
        }
    }

    fun clearMessages() {
        clearStorage(
            flag = _isClearingMessages,
            errorMsg = context.getString(R.string.error_clear_messages_failed)
        ) {
            dataProvider.clearMessages(accountId)
        }
    }

    fun clearMediaCache() {
        clearStorage(
            flag = _isClearingMediaCache,
            errorMsg = context.getString(R.string.error_clear_media_cache_failed)
        ) {
            dataProvider.clearMediaCache()
        }
    }

    /**
     * Shared body for both clears, where flag is the caller's own busy state.
     */
    private fun clearStorage(
        flag: MutableStateFlow<Boolean>,
        errorMsg: String,
        action: suspend () -> Unit
    ) {
        viewModelScope.launch {
            flag.value = true
            _storageErrorMessage.value = null
            try {
                action()
                // Reached only if action succeeds. It reloads usage, which sets the refreshing
                // flag and clears the error again.
                loadStorageUsage()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // If action or the reload throws, this replaces any error with the caller's
                // message.
                _storageErrorMessage.value = errorMsg
            } finally {
                flag.value = false
            }
        }
    }

    /**
     * Suspends in the caller's coroutine, so clearStorage awaits it before lowering its own flag.
     */
    private suspend fun loadStorageUsage() {
        _isRefreshingStorageUsage.value = true
        _storageErrorMessage.value = null
        try {
            _storageUsage.value = dataProvider.getStorageUsage(accountId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // The previous usage value stays in place, and only the error is set.
            _storageErrorMessage.value = context.getString(R.string.error_storage_unavailable)
        } finally {
            _isRefreshingStorageUsage.value = false
        }
    }

    /**
     * Leaves the app as a fresh install: every stored account goes the way Remove account takes
     * (watch and syncs stopped, data and credential gone), then onLogout runs.
     */
    fun resetAndSignOut(onLogout: () -> Unit) {
        if (_isRemovingAccount.value) return
        viewModelScope.launch {
            _isRemovingAccount.value = true
            try {
                // first() takes a single snapshot of the accounts list, and each account is
                // prepared and removed in turn. An empty list goes straight to onLogout.
                dataProvider.observeAllAccounts().first().forEach { account ->
                    accountRemovalPreparer.prepareForAccountRemoval(account.id)
                    dataProvider.removeAccount(account.id)
                }
                onLogout()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Accounts not yet removed stay, and onLogout does not run.
            } finally {
                _isRemovingAccount.value = false
            }
        }
    }
}
