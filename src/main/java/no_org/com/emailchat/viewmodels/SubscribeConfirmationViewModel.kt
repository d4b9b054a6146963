/*
 * Backs a confirmation step for subscribing an account to a channel invite, holding everything in
 * one UiState flow. loadInviteTargetState installs the invite, and confirmSubscription then
 * subscribes in viewModelScope. The subscribe state moves from Subscribing to Subscribed or
 * AlreadySubscribed, each carrying the conversation id, or to Error with a message. The outbox is
 * notified only when a new subscription was created.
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import no_org.com.emailchat.services.ChannelInviteSubscribing
import no_org.com.emailchat.services.ChannelInviteTarget
import no_org.com.emailchat.services.OutboxManagerProtocol

class SubscribeConfirmationViewModel(
    private val accountId: UUID,
    private val channelInviteSubscribing: ChannelInviteSubscribing,
    private val outboxManager: OutboxManagerProtocol
) : ViewModel() {

    data class UiState(
        val invite: ChannelInviteTarget? = null,
        val subscribeState: SubscribeState = SubscribeState.Idle
    ) {
        /**
         * A null or blank channel name, such as "  ", falls back to "Unnamed Channel".
         */
        val channelName: String
            get() = invite?.channelName?.takeIf { it.isNotBlank() } ?: "Unnamed Channel"

        val adminEmail: String
            get() = invite?.adminEmail ?: ""

        val isPublic: Boolean
            get() = invite?.isPublic ?: false
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun loadInviteTargetState(invite: ChannelInviteTarget) {
        // An equal invite keeps the current subscribeState, so repeated loads don't wipe progress.
        // A different invite resets the state to Idle.
        if (_uiState.value.invite == invite) return
        _uiState.value = UiState(invite = invite)
    }

    fun confirmSubscription() {
        val invite = _uiState.value.invite ?: return
        val currentState = _uiState.value.subscribeState
        // Idle and Error allow a new attempt. An attempt in progress or an existing subscription
        // turns repeat calls into no-ops.
        if (
            currentState == SubscribeState.Subscribing ||
            currentState is SubscribeState.Subscribed ||
            currentState is SubscribeState.AlreadySubscribed
        ) {
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(subscribeState = SubscribeState.Subscribing) }
            try {
                val result = channelInviteSubscribing.subscribeToChannel(
                    accountId,
                    invite
                )
                // When the subscription already existed, the outbox is not notified.
                if (!result.alreadyExists) {
                    outboxManager.notifyNewItem()
                }
                _uiState.update {
                    it.copy(
                        subscribeState = if (result.alreadyExists) {
                            SubscribeState.AlreadySubscribed(result.conversationId)
                        } else {
                            SubscribeState.Subscribed(result.conversationId)
                        }
                    )
                }
            } catch (cancellationException: CancellationException) {
                // Cancellation is rethrown instead of being shown as a subscription error.
                throw cancellationException
            } catch (error: Exception) {
                Log.e("SubscribeConfirmationVM", "subscribe failed", error)
                _uiState.update {
                    it.copy(
                        subscribeState = SubscribeState.Error(
                            error.message ?: "Unable to subscribe."
                        )
                    )
                }
            }
        }
    }
}
