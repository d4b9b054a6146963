/*
 * Loads one account's contacts, filters them by a search query and tracks which emails are
 * selected. All of this lives in one immutable UiState that is published through a StateFlow.
 * Loading starts on construction and runs again after a name update. setQuery refilters the list
 * already held in memory. A load reapplies whichever query is current when its results arrive.
 */
package no_org.com.emailchat.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.services.ContactsDataProviding

class AddMembersViewModel(
    private val accountId: UUID,
    private val contactsData: ContactsDataProviding
) : ViewModel() {

    data class UiState(
        val contacts: List<ContactEntity> = emptyList(),
        val filteredContacts: List<ContactEntity> = emptyList(),
        val query: String = "",
        val selectedEmails: Set<String> = emptySet(),
        val isLoading: Boolean = false,
        val error: String? = null
    )

    private val contactsSearch = ContactsSearch()

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    init {
        loadContacts()
    }

    fun loadContacts() {
        viewModelScope.launch {
            // Clears any earlier error before fetching, so a retry starts clean.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val contacts = contactsData.contactsForAccount(accountId)
                // The query is read after the fetch, so text typed while loading still filters the
                // new list.
                val query = _uiState.value.query
                _uiState.value = _uiState.value.copy(
                    contacts = contacts,
                    filteredContacts = filter(contacts, query),
                    isLoading = false
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "loadContacts failed", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Unable to load contacts"
                )
            }
        }
    }

    fun setQuery(query: String) {
        val contacts = _uiState.value.contacts
        _uiState.value = _uiState.value.copy(
            query = query,
            filteredContacts = filter(contacts, query)
        )
    }

    fun toggleEmail(email: String) {
        val current = _uiState.value.selectedEmails
        _uiState.value = _uiState.value.copy(
            selectedEmails = if (current.contains(email)) current - email else current + email
        )
    }

    fun setPreselected(emails: Set<String>) {
        // Replaces the whole selection instead of merging with it.
        _uiState.value = _uiState.value.copy(selectedEmails = emails)
    }

    fun updateContactName(contactId: UUID, firstName: String?, lastName: String?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(error = null)
            try {
                contactsData.updateContactName(contactId, firstName, lastName)
                // Starts its own coroutine, so a failed reload reports through loadContacts' error
                // rather than this one.
                loadContacts()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "updateContactName failed", e)
                _uiState.value = _uiState.value.copy(error = "Unable to update contact name")
            }
        }
    }

    private fun filter(contacts: List<ContactEntity>, query: String): List<ContactEntity> {
        // A blank query such as "  " returns the full list; any other query is trimmed first.
        if (query.isBlank()) return contacts
        return contactsSearch.filterContacts(contacts, query.trim())
    }

    companion object {
        private const val TAG = "AddMembersViewModel"
    }
}
