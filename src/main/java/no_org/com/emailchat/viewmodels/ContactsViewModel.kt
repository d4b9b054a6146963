/*
 * Loads one account's contacts, keeps a search-filtered copy of them, imports device contacts,
 * renames contacts and opens direct-message conversations. All screen state lives in one
 * ContactsUiState held by a state flow, and each action replaces it with a copy. One-off
 * navigation is sent separately through the events flow. Loading starts as soon as the model is
 * built. Each coroutine action sets a busy flag and clears the error first, then either stores new
 * contacts or turns the exception into a message, while cancellation is rethrown.
 */
package no_org.com.emailchat.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.ContactEntity
import no_org.com.emailchat.services.ContactImporter
import no_org.com.emailchat.services.ContactsDataProviding
import no_org.com.emailchat.services.CreateDmResult
import no_org.com.emailchat.services.NewConversationError

class ContactsViewModel(
    private val accountId: UUID,
    private val contactsData: ContactsDataProviding,
    private val importer: ContactImporter
) : ViewModel() {
    private val contactsSearch = ContactsSearch()
    private val _uiState = MutableStateFlow(ContactsUiState())
    val uiState: StateFlow<ContactsUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing is collecting is lost rather than delivered
     * later.
     */
    private val _events = MutableSharedFlow<ContactsNavEvent>()
    val events: SharedFlow<ContactsNavEvent> = _events.asSharedFlow()

    init {
        refreshContacts()
    }

    fun refreshContacts() {
        viewModelScope.launch {
            // The query entered before this point is kept, because only the loading and error
            // fields change.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val contacts = contactsData.contactsForAccount(accountId)
                // The current query is read again after the load finishes, so the filtered list
                // matches text typed during the load.
                _uiState.value = _uiState.value.copy(
                    contacts = contacts,
                    filteredContacts = filter(contacts, _uiState.value.query),
                    isLoading = false
                )
            } catch (error: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of showing
                // an error message.
                throw error
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = error.userFacingMessage()
                )
            }
        }
    }

    fun updateQuery(query: String) {
        // Filtering runs against the full contact list, not the previous filtered list, so
        // widening the query brings back hidden contacts.
        _uiState.value = _uiState.value.copy(
            query = query,
            filteredContacts = filter(_uiState.value.contacts, query)
        )
    }

    fun updateManualEmail(email: String) {
        _uiState.value = _uiState.value.copy(manualEmail = email)
    }

    fun onPermissionDenied() {
        _uiState.value = _uiState.value.copy(permissionDenied = true)
    }

    fun importDeviceContacts() {
        viewModelScope.launch {
            // A new import attempt clears any earlier permission denial, so the screen can drop
            // its permission prompt.
            _uiState.value = _uiState.value.copy(
                isImporting = true,
                permissionDenied = false,
                error = null
            )
            try {
                val discovered = importer.readContacts()
                val contacts = contactsData.importContacts(accountId, discovered)
                _uiState.value = _uiState.value.copy(
                    isImporting = false,
                    contacts = contacts,
                    filteredContacts = filter(contacts, _uiState.value.query)
                )
            } catch (error: CancellationException) {
                throw error
            } catch (_: SecurityException) {
                // A missing contacts permission sets permissionDenied and shows no error text.
                _uiState.value = _uiState.value.copy(isImporting = false, permissionDenied = true)
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    isImporting = false,
                    error = error.userFacingMessage("Failed to import contacts")
                )
            }
        }
    }

    fun startDmWithEmail(email: String) {
        createDm(email)
    }

    fun startDm(contact: ContactEntity) {
        createDm(contact.emailAddress)
    }

    fun updateContactName(contactId: UUID, firstName: String?, lastName: String?) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(error = null)
            try {
                contactsData.updateContactName(contactId, firstName, lastName)
                // This starts a separate reload coroutine, so a failure there is reported by
                // refreshContacts, not by the catch below.
                refreshContacts()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(error = error.userFacingMessage("Unable to update contact name"))
            }
        }
    }

    private fun createDm(emailAddress: String) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isCreatingDm = true, error = null)
            try {
                when (val result = contactsData.createOrFindDm(accountId, emailAddress)) {
                    is CreateDmResult.OpenConversation -> {
                        _uiState.value = _uiState.value.copy(isCreatingDm = false)
                        _events.emit(ContactsNavEvent.OpenConversation(result.conversationId))
                    }
                }
            } catch (error: NewConversationError) {
                // The error's own message is shown directly, without the fallback text.
                _uiState.value = _uiState.value.copy(isCreatingDm = false, error = error.message)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.value = _uiState.value.copy(
                    isCreatingDm = false,
                    error = error.userFacingMessage("Unable to create conversation")
                )
            }
        }
    }

    private fun filter(contacts: List<ContactEntity>, query: String): List<ContactEntity> {
        // A blank query returns the same list unchanged. Otherwise the query is trimmed first, so
        // "  ann " is searched as "ann".
        if (query.isBlank()) return contacts
        return contactsSearch.filterContacts(contacts, query.trim())
    }

    /**
     * A null or blank message falls back to the given text. For example, an exception with message
     * "" becomes "Unable to load contacts".
     */
    private fun Exception.userFacingMessage(fallback: String = "Unable to load contacts"): String = message
        ?.takeIf { it.isNotBlank() }
        ?: fallback
}
