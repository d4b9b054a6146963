/*
 * Exposes one account's group conversations, filtered by a search query that reaches the observer
 * only after a debounce. search writes the raw text to query at once and the trimmed text to
 * appliedSearchQuery after 300 ms. groups then switches to a new observer stream and clears
 * isLoading on its first emission. The pin, mute, archive and delete actions each launch a
 * coroutine that forwards the id to an injected service.
 */
package no_org.com.emailchat.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.services.ConversationActions
import no_org.com.emailchat.services.ConversationDeletionSyncing
import no_org.com.emailchat.services.ConversationListObserving

class GroupListViewModel(  private val accountId: UUID,
    private val conversationListObserver: ConversationListObserving,
    private val conversationActions: ConversationActions,
    private val deletionSyncer: ConversationDeletionSyncing
) : ViewModel() {

    // Search bar text; never hits the DB directly.
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    // Only the debounced (300 ms), trimmed query reaches the DB.
    private val appliedSearchQuery = MutableStateFlow("")
    /**
     * Holds the pending debounce coroutine, so a newer call to search can cancel it.
     */
    private var searchJob: Job? = null

    // The first emission from the observer doubles as the loading signal.
    private val _isLoading = MutableStateFlow(true)
    /**
     * Once set false, this never returns to true, so later query changes show no loading state.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * flatMapLatest drops the previous query's stream whenever the applied query changes, so stale
     * results never reach groups. WhileSubscribed(5_000) keeps the upstream alive for 5 s after
     * the last collector leaves.
     */
    val groups: StateFlow<List<ConversationEntity>> = appliedSearchQuery
        .flatMapLatest { searchQuery ->
            conversationListObserver.observeConversationList(
                accountId, ConversationType.GROUP, searchQuery, false
            )
        }
        .onEach { _isLoading.value = false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Unread badge ────────────────────────────────────────────────────
    val unreadCount: StateFlow<Int> = conversationListObserver
        .observeUnreadTotal(accountId, ConversationType.GROUP, false)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // ── Search (debounced) ───────────────────────────────────────────────
    fun search(query: String) {
        _query.value = query
        // Only the last keystroke within 300 ms applies: typing "ab" and then "abc" quickly
        // applies "abc" alone.
        searchJob?.cancel()
        // A blank query clears the filter immediately, with no delay.
        if (query.isBlank()) {
            appliedSearchQuery.value = ""
            return
        }
        searchJob = viewModelScope.launch {
            delay(300L)
            // " team " is applied as "team", while query keeps the untrimmed text.
            appliedSearchQuery.value = query.trim()
        }
    }

    // ── Conversation pin/mute/archive/delete ─────────────────────────────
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
        // Deletion goes through the deletion syncer, not conversationActions.
        viewModelScope.launch { deletionSyncer.deleteConversation(conversationId) }
    }

    // ── No-op methods ────────────────────────────────────────────────────
    fun loadGroups() {
        // no-op
    }

    fun pullToRefresh() {
        // no-op
    }
}
