/*
 * Decides whether the app root shows loading, onboarding or the main screen, based on the selected
 * account. Every entry point funnels into applyState, which stores the account and then sets the
 * state. The init block runs one lookup, so the state stays LOADING until that finishes. A
 * non-null account switches to MAIN and launches a notification permission request.
 */
package no_org.com.emailchat.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.AccountEntity

class AppRootViewModel(
    private val dataStore: SelectedAccountProviding? = null,
    private val notificationPermissionRequester: NotificationPermissionRequesting? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(AppRootState.LOADING)
    val state: StateFlow<AppRootState> = _state.asStateFlow()

    private val _selectedAccount = MutableStateFlow<AccountEntity?>(null)
    val selectedAccount: StateFlow<AccountEntity?> = _selectedAccount.asStateFlow()

    init {
        refreshSelectedAccountState()
    }

    fun refreshSelectedAccountState() {
        viewModelScope.launch {
            // With no data store the account is null, so the state becomes ONBOARDING.
            val account = dataStore?.getSelectedAccount()
            applyState(account)
        }
    }

    private fun applyState(account: AccountEntity?) {
        // The account is stored before the state changes, so observers that see MAIN or ONBOARDING
        // already find the matching account.
        _selectedAccount.value = account
        if (account == null) {
            _state.value = AppRootState.ONBOARDING
            return
        }

        _state.value = AppRootState.MAIN
        requestNotificationPermissionIfNeeded()
        consumePendingRoute()
    }

    fun handleLogout(nextActiveAccount: AccountEntity?) {
        viewModelScope.launch {
            applyState(nextActiveAccount)
        }
    }

    fun handleAuthenticationCompleted(account: AccountEntity) {
        // Applied synchronously, unlike the launched handlers, so the state is already MAIN when
        // this returns.
        applyState(account)
    }

    fun handleSelectedAccountChanged(account: AccountEntity?) {
        viewModelScope.launch {
            applyState(account)
        }
    }

    fun consumePendingRoute() {
        if (_state.value != AppRootState.MAIN) return
    }

    private fun requestNotificationPermissionIfNeeded() {
        viewModelScope.launch {
            notificationPermissionRequester?.requestPermission()
        }
    }
}
