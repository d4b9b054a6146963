package no_org.com.emailchat.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.models.ConversationType
import no_org.com.emailchat.services.ConversationActions
import no_org.com.emailchat.services.ConversationDeletionSyncing
import no_org.com.emailchat.services.ConversationListObserving

class ChannelListViewModel(
    private val accountId: UUID,
    private val conversationListObserver: ConversationListObserving,
    private val conversationActions: ConversationActions,
    private val deletionSyncer: ConversationDeletionSyncing,
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val appliedSearchQuery = MutableStateFlow("")
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Re-subscribes to the channel list whenever the applied (debounced) search query changes.
    @OptIn(ExperimentalCoroutinesApi::class)
    val channels: StateFlow<List<ConversationEntity>> = appliedSearchQuery.flatMapLatest { query ->
        conversationListObserver.observeConversationList(
            accountId,
            ConversationType.CHANNEL,
            query,
            false,
        )
    }.onEach {
        _isLoading.value = false
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private var searchJob: Job? = null

    val unreadCount: StateFlow<Int> = conversationListObserver
        .observeUnreadTotal(accountId, ConversationType.CHANNEL, false)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    fun loadChannels() {
    }

    fun search(query: String) {
        _query.value = query
        searchJob?.cancel()
        if (query.isBlank()) {
            appliedSearchQuery.value = ""
            return
        }
        searchJob = viewModelScope.launch {
            delay(300)
            appliedSearchQuery.value = query.trim()
        }
    }

    fun pullToRefresh() {
    }

    fun togglePin(conversationId: UUID) {
        viewModelScope.launch {
            conversationActions.toggleConversationPinned(conversationId)
        }
    }

    fun toggleMute(conversationId: UUID) {
        viewModelScope.launch {
            conversationActions.toggleConversationMuted(conversationId)
        }
    }

    fun archive(conversationId: UUID) {
        viewModelScope.launch {
            conversationActions.archiveConversation(conversationId)
        }
    }

    fun delete(conversationId: UUID) {
        viewModelScope.launch {
            deletionSyncer.deleteConversation(conversationId)
        }
    }
}
