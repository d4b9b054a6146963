/*
 * Holds the state of one group conversation's info screen as read-only flows, filled from an
 * InfoScreenDataProviding instance and keyed by a single conversation id. Creating the view model
 * starts three independent coroutines. One follows conversation changes to set the title, the mute
 * flag and shared media, one loads participants, and one loads any active invite-link token. User
 * actions launch more coroutines in viewModelScope that call the provider and then update the
 * matching flow, so pending work is cancelled when the view model is cleared.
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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.services.InfoScreenDataProviding
import no_org.com.emailchat.services.ParticipantWithContact

class GroupInfoViewModel(
    private val conversationId: UUID,
    private val dataProvider: InfoScreenDataProviding,
) : ViewModel() {

    private val _title = MutableStateFlow("")
    val title: StateFlow<String> = _title.asStateFlow()

    private val _participants = MutableStateFlow<List<ParticipantWithContact>>(emptyList())
    val participants: StateFlow<List<ParticipantWithContact>> = _participants.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _inviteLinkToken = MutableStateFlow<String?>(null)
    val inviteLinkToken: StateFlow<String?> = _inviteLinkToken.asStateFlow()

    /**
     * Guards the initial token load and ensureInviteLink, so each reads and writes the token
     * without the other writing in between.
     */
    private val inviteLinkMutex = Mutex()

    private val _hasLeft = MutableStateFlow(false)
    val hasLeft: StateFlow<Boolean> = _hasLeft.asStateFlow()

    private val _sharedMedia = MutableStateFlow<List<AttachmentSummarySnapshot>>(emptyList())
    val sharedMedia: StateFlow<List<AttachmentSummarySnapshot>> = _sharedMedia.asStateFlow()

    init {
        viewModelScope.launch {
            dataProvider.observeConversation(conversationId).collect { conv ->
                conv ?: return@collect
                // A missing title is published as an empty string, matching the initial value.
                _title.value = conv.title ?: ""
                _isMuted.value = conv.isMuted
                // Shared media is fetched once per conversation update, not observed.
                _sharedMedia.value = dataProvider.fetchConversationAttachments(conversationId)
            }
        }

        viewModelScope.launch {
            refreshParticipants()
        }

        viewModelScope.launch {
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
                // Participants are re-read after a rename so the shown contact names match it. If
                // the update throws, this refresh is skipped.
                refreshParticipants()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being logged
                // as a failure.
                throw e
            } catch (e: Exception) {
                Log.e("GroupInfoViewModel", "updateContactName failed", e)
            }
        }
    }

    private suspend fun refreshParticipants() {
        _participants.value = dataProvider.participantsWithContacts(conversationId)
    }

    fun toggleMute() {
        viewModelScope.launch {
            // The flag is not set here. The request inverts the current value (false asks for
            // muted = true), and the new state arrives through the conversation collector.
            dataProvider.setConversationMuted(conversationId, !_isMuted.value)
        }
    }

    fun leaveGroup() {
        viewModelScope.launch {
            dataProvider.leaveConversation(conversationId)
            // Set only after leaveConversation returns without throwing.
            _hasLeft.value = true
        }
    }

    /** Generate a chat invite-link token for this group on first call; no-op if one exists. */
    fun ensureInviteLink() {
        viewModelScope.launch {
            inviteLinkMutex.withLock {
                if (_inviteLinkToken.value == null) {
                    _inviteLinkToken.value = dataProvider.generateInviteLinkToken(conversationId)
                }
            }
        }
    }
}
