/*
 * Holds the form state for creating a group chat and runs the creation request. setTitle and
 * setSelectedEmails edit the state, and createGroup acts only when canCreate holds. On success it
 * emits a navigation event that opens the new conversation; on failure it shows a localized error.
 */
package no_org.com.emailchat.viewmodels

import android.content.Context
import android.util.Log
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
import no_org.com.emailchat.R
import no_org.com.emailchat.services.CreateGroupResult
import no_org.com.emailchat.services.GroupChannelCreating

class NewGroupViewModel(
    private val accountId: UUID,
    private val context: Context,
    private val groupChannelCreating: GroupChannelCreating
) : ViewModel() {

    data class UiState(
        val title: String = "",
        val selectedEmails: Set<String> = emptySet(),
        val isLoading: Boolean = false,
        val error: String? = null
    ) {
        /**
         * Blocks submission for a whitespace-only title such as "  ", for an empty selection, and
         * while a request is running, which also prevents double submits.
         */
        val canCreate: Boolean get() = title.isNotBlank() && selectedEmails.isNotEmpty() && !isLoading
    }

    sealed interface NavEvent {
        data class OpenConversation(val conversationId: UUID) : NavEvent
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is dropped; the one-slot buffer lets
     * emit return without waiting for a slow collector.
     */
    private val _events = MutableSharedFlow<NavEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<NavEvent> = _events.asSharedFlow()

    fun setTitle(title: String) {
        // Editing the title clears any error shown from a failed attempt.
        _uiState.value = _uiState.value.copy(title = title, error = null)
    }

    fun setSelectedEmails(emails: Set<String>) {
        _uiState.value = _uiState.value.copy(selectedEmails = emails)
    }

    fun createGroup() {
        // The snapshot is captured before launching, so later edits do not change what this
        // request sends.
        val current = _uiState.value
        if (!current.canCreate) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                when (val result = groupChannelCreating.createGroup(accountId, current.title.trim(), current.selectedEmails.toList())) {
                    is CreateGroupResult.OpenConversation ->
                        _events.emit(NavEvent.OpenConversation(result.conversationId))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation, for example when the ViewModel is cleared, is not
                // logged or shown as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("NewGroupViewModel", "createGroup failed", e)
                _uiState.value = _uiState.value.copy(
                    error = context.getString(R.string.error_create_group_failed)
                )
            } finally {
                // Runs after success, failure and cancellation alike, so the loading flag and
                // canCreate are always restored.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }
}
