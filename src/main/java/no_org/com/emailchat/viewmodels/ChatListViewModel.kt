/*
 * Exposes the non-archived direct-message conversations and unread total for one account, with a
 * debounced search filter. search updates the visible query at once, and after a 300 ms pause it
 * sets the applied query that conversations switches on. Row actions launch coroutines in
 * viewModelScope that hand off to the injected services.
 */
package no_org.com.emailchat.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.services.ConversationActions
import no_org.com.emailchat.services.ConversationDeletionSyncing
import no_org.com.emailchat.services.ConversationListObserving

class ChatListViewModel(
    private val accountId: UUID,
    private val conversationListObserver: ConversationListObserving,
    private val conversationActions: ConversationActions,
    private val deletionSyncer: ConversationDeletionSyncing
) : ViewModel() {
    private val _query = MutableStateFlow("")
    val query = _query.asStateFlow()
    /**
     * Kept apart from _query so the text field updates on every keystroke while the list only
     * re-queries after the debounce.
     */
    private val appliedSearchQuery = MutableStateFlow("")
    private var searchJob: Job? = null

    private val _isLoading = MutableStateFlow(true)
    val isLoading = _isLoading.asStateFlow()

    fun loadConversations() {
       // No-op
    }

    fun pullToRefresh() {
        // No-op
    }

    fun search(query: String) {
        _query.value = query
        // Cancelling the pending job means only the last input within 300 ms is applied: typing
        // "ab" then "abc" quickly applies "abc" only.
        searchJob?.cancel()
        if (query.isBlank()) {
            // Blank input resets the filter at once, skipping the delay.
            appliedSearchQuery.value = ""
        } else {
            // Debounce before applying the search
            searchJob = viewModelScope.launch {
                delay(300)
                // Trimmed here, so "  bob " filters by "bob" while query keeps the raw text.
                appliedSearchQuery.value = query.trim()
            }
        }
    }

    /**
     * flatMapLatest drops the previous observation whenever the applied query changes; stateIn
     * starts with an empty list and keeps upstream alive 5 s after the last collector leaves.
     */
    val conversations = appliedSearchQuery.flatMapLatest { q ->
        conversationListObserver.observeConversationList(
            accountId = accountId,
            type = ConversationType.DM,
            query = q,
            isArchived = false
        )
    }.onEach {
        // The loading flag starts true and is cleared only here, when the first list is emitted.
        _isLoading.value = false
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val unreadCount = conversationListObserver.observeUnreadTotal(
        accountId = accountId,
        type = ConversationType.DM,
        isArchived = false
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    fun togglePin(conversationId: UUID) {
        viewModelScope.launch { conversationActions.toggleConversationPinned(conversationId) }
    }

    fun toggleMute(conversationId: UUID) {
        viewModelScope.launch { conversationActions.toggleConversationMuted(conversationId) }
    }

    fun archive(conversationId: UUID) {
        viewModelScope.launch { conversationActions.archiveConversation(conversationId) }
    }

    fun delete(conversationId: UUID) {
        viewModelScope.launch {
            deletionSyncer.deleteConversation(conversationId)
        }
    }
}
