/*
 * Backs a form for creating a group channel. The form fields live in one StateFlow of UiState, and
 * createChannel sends a trimmed snapshot of them to GroupChannelCreating. A successful result
 * becomes a one-off OpenConversation event on a SharedFlow, and a failure becomes a localized
 * error message in the state.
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
import no_org.com.emailchat.services.CreateChannelResult
import no_org.com.emailchat.services.GroupChannelCreating

class NewChannelViewModel(
    private val accountId: UUID,
    private val context: Context,
    private val groupChannelCreating: GroupChannelCreating,
) : ViewModel() {

    data class UiState(
        val name: String = "",
        val description: String = "",
        val isPublic: Boolean = false,
        val isLoading: Boolean = false,
        val error: String? = null,
    ) {
        /**
         * This is false for a blank name such as "  ", and it is also false while a request is
         * running, which blocks duplicate submits.
         */
        val canCreate: Boolean get() = name.isNotBlank() && !isLoading
    }

    sealed interface NavEvent {
        data class OpenConversation(val conversationId: UUID) : NavEvent
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * The spare buffer slot lets emit return without waiting for a slow collector.
     */
    private val _events = MutableSharedFlow<NavEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<NavEvent> = _events.asSharedFlow()

    fun setName(name: String) {
        // Editing the name also clears any previous error
        _uiState.value = _uiState.value.copy(name = name, error = null)
    }

    fun setDescription(description: String) {
        _uiState.value = _uiState.value.copy(description = description)
    }

    fun setPublic(isPublic: Boolean) {
        _uiState.value = _uiState.value.copy(isPublic = isPublic)
    }

    fun createChannel() {
        // The request uses this snapshot, so edits made while it runs are not sent.
        val state = _uiState.value
        if (!state.canCreate) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val result = groupChannelCreating.createAdminChannel(
                    accountId,
                    state.name.trim(),
                    state.description.trim(),
                    state.isPublic,
                )
                when (result) {
                    is CreateChannelResult.OpenConversation ->
                        _events.emit(NavEvent.OpenConversation(result.conversationId))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Other failures are logged and shown through error, and the entered fields are
                // kept.
                Log.e("NewChannelViewModel", "createChannel failed", e)
                _uiState.value = _uiState.value.copy(
                    error = context.getString(R.string.error_create_channel_failed),
                )
            } finally {
                // This runs after success, failure or cancellation, so canCreate can become true
                // again.
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }
}
