/*
 * Holds the state for one conversation's info screen and passes user actions to an
 * InfoScreenDataProviding. Title, mute state and shared media follow an observed conversation
 * stream. Subscribers and the invite token are loaded at creation and reloaded only by specific
 * actions. All work runs in viewModelScope, so it stops when the view model is cleared.
 */
package no_org.com.emailchat.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.services.InfoScreenDataProviding
import no_org.com.emailchat.services.ParticipantWithContact

class ChannelInfoViewModel(
    private val conversationId: UUID,
    private val dataProvider: InfoScreenDataProviding
) : ViewModel() {

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _subscribers = MutableStateFlow<List<ParticipantWithContact>>(emptyList())
    val subscribers: StateFlow<List<ParticipantWithContact>> = _subscribers.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _inviteLinkToken = MutableStateFlow<String?>(null)
    val inviteLinkToken: StateFlow<String?> = _inviteLinkToken.asStateFlow()
    private val inviteLinkMutex = Mutex()

    private val _hasLeft = MutableStateFlow(false)
    val hasLeft: StateFlow<Boolean> = _hasLeft.asStateFlow()

    private val _sharedMedia = MutableStateFlow<List<AttachmentSummarySnapshot>>(emptyList())
    val sharedMedia: StateFlow<List<AttachmentSummarySnapshot>> = _sharedMedia.asStateFlow()

    init {
        viewModelScope.launch {
            // Each non-null emission updates the title and mute flag and refetches attachments. A
            // null emission is skipped, so the previous values stay on screen.
            dataProvider.observeConversation(conversationId).collect { conversation ->
                if (conversation == null) return@collect
                _title.value = conversation.title ?: ""
                _isMuted.value = conversation.isMuted
                _sharedMedia.value = dataProvider.fetchConversationAttachments(conversationId)
            }
        }
        viewModelScope.launch { refreshSubscribers() }
        viewModelScope.launch {
            // Holding the mutex makes an ensureInviteLink call issued during this load wait for
            // it. That call then sees the loaded token instead of generating a second one.
            inviteLinkMutex.withLock {
                _inviteLinkToken.value = dataProvider.activeInviteLinkToken(conversationId)
            }
        }
    }

    fun refreshSharedMedia() {
        viewModelScope.launch {
            _sharedMedia.value = dataProvider.fetchConversationAttachments(conversationId)
        }
    }

    fun updateContactName(contactId: UUID, firstName: String?, lastName: String?) {
        viewModelScope.launch {
            try {
                dataProvider.updateContactName(contactId, firstName, lastName)
                refreshSubscribers()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("ChannelInfoViewModel", "updateContactName failed", e)
            }
        }
    }

    private suspend fun refreshSubscribers() {
        _subscribers.value = dataProvider.participantsWithContacts(conversationId)
    }

    fun toggleMute() {
        viewModelScope.launch {
            // Only asks the provider to flip the cached value. _isMuted itself changes only when
            // the observed conversation emits again.
            dataProvider.setConversationMuted(conversationId, !_isMuted.value)
        }
    }

    fun leaveChannel() {
        viewModelScope.launch {
            dataProvider.leaveConversation(conversationId)
            // Set only after leaveConversation returns normally.
            _hasLeft.value = true
        }
    }

    fun ensureInviteLink() {
        viewModelScope.launch {
            inviteLinkMutex.withLock {
                // Because the check runs inside the lock, concurrent calls generate a token only
                // while none is stored.
                if (_inviteLinkToken.value == null) {
                    _inviteLinkToken.value = dataProvider.generateInviteLinkToken(conversationId)
                }
            }
        }
    }
}
