/*
 * Shows the details screen for one direct-message conversation and lets the user mute it, block
 * its other contact or rename that contact. A coroutine started at construction collects the
 * conversation stream from the data provider. Each update refreshes the mute flag, the contact,
 * its label, the block state and the shared media. Blocking needs the account and contact ids,
 * which that collector caches. So toggleBlock does nothing until one non-null conversation has
 * been processed.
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
import no_org.com.emailchat.services.AttachmentSummarySnapshot
import no_org.com.emailchat.services.ContactName
import no_org.com.emailchat.services.InfoScreenDataProviding

class DMInfoViewModel(
    private val conversationId: UUID,
    private val dataProvider: InfoScreenDataProviding
) : ViewModel() {

    private val _contactLabel = MutableStateFlow("")
    val contactLabel: StateFlow<String> = _contactLabel.asStateFlow()

    private val _contact = MutableStateFlow<ContactEntity?>(null)
    val contact: StateFlow<ContactEntity?> = _contact.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _isBlocked = MutableStateFlow(false)
    val isBlocked: StateFlow<Boolean> = _isBlocked.asStateFlow()

    private val _sharedMedia = MutableStateFlow<List<AttachmentSummarySnapshot>>(emptyList())
    val sharedMedia: StateFlow<List<AttachmentSummarySnapshot>> = _sharedMedia.asStateFlow()

    // Cached after load for use in toggleBlock
    private var resolvedAccountId: UUID? = null
    private var resolvedContactId: UUID? = null

    init {
        viewModelScope.launch {
            // Reload contact, label, block state and media on every conversation update.
            dataProvider.observeConversation(conversationId).collect { conv ->
                if (conv == null) return@collect
                // toggleMute never writes _isMuted, so the shown value changes only when this
                // collector assigns it from an emitted conversation.
                _isMuted.value = conv.isMuted
                resolvedAccountId = conv.accountId

                val contact = dataProvider.otherContactForDm(conversationId)
                _contact.value = contact
                resolvedContactId = contact?.id
                // The label comes from displayName when there is a contact. With no contact it
                // falls back to the conversation title, and to "" when the title is also null.
                _contactLabel.value = contact?.let { displayName(it) } ?: conv.title ?: ""

                val accountId = conv.accountId
                val contactId = contact?.id
                if (accountId != null && contactId != null) {
                    // A null block result keeps the previous _isBlocked value instead of resetting
                    // it to false.
                    dataProvider.isContactBlocked(accountId, contactId)?.let { _isBlocked.value = it }
                }

                _sharedMedia.value = dataProvider.fetchConversationAttachments(conversationId)
            }
        }
    }

    /** Re-fetch shared media. */
    fun refreshSharedMedia() {
        viewModelScope.launch {
            _sharedMedia.value = dataProvider.fetchConversationAttachments(conversationId)
        }
    }

    fun toggleMute() {
        viewModelScope.launch {
            // The new value is the negation of whatever _isMuted holds when the coroutine runs.
            val newMuted = !_isMuted.value
            dataProvider.setConversationMuted(conversationId, newMuted)
        }
    }

    fun toggleBlock() {
        viewModelScope.launch {
            val accountId = resolvedAccountId ?: return@launch
            val contactId = resolvedContactId ?: return@launch
            val newBlocked = !_isBlocked.value
            dataProvider.setContactBlocked(accountId, contactId, newBlocked)
            // The local flag flips only after setContactBlocked returns normally. If that call
            // throws, _isBlocked is left unchanged.
            _isBlocked.value = newBlocked
        }
    }

    fun updateContactName(contactId: UUID, firstName: String?, lastName: String?) {
        viewModelScope.launch {
            try {
                dataProvider.updateContactName(contactId, firstName, lastName)
                // If no contact has been loaded, only the provider update runs and neither the
                // contact nor the label changes locally.
                _contact.value?.copy(
                    firstName = ContactName.normalize(firstName),
                    lastName = ContactName.normalize(lastName)
                )?.let { updated ->
                    _contact.value = updated
                    _contactLabel.value = displayName(updated)
                }
            } catch (e: CancellationException) {
                throw e // don't swallow structured-concurrency cancellation
            } catch (e: Exception) {
                Log.e("DMInfoViewModel", "updateContactName failed", e)
            }
        }
    }

    /**
     * Names are joined and trimmed, so "Ann" and "Lee" give "Ann Lee". Two null or blank names
     * give "", which falls back to emailAddress.
     */
    private fun displayName(contact: ContactEntity): String =
        listOfNotNull(contact.firstName, contact.lastName).joinToString(" ").trim()
            .ifEmpty { contact.emailAddress }
}
