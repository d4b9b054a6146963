/*
 * Runs a debounced message search for one account, optionally limited to one conversation, and
 * exposes the query, the results and a SearchState as flows. Each change to the query cancels the
 * pending search job. A blank query resets everything to IDLE. Any other query sets LOADING, waits
 * 300 ms, then asks the provider for up to 100 matches, and the outcome becomes SUCCESS, EMPTY or
 * ERROR.
 */
package no_org.com.emailchat.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import no_org.com.emailchat.models.SearchResult
import no_org.com.emailchat.services.SearchDataProviding

class SearchViewModel(
    private val accountId: UUID,
    val conversationId: UUID?,
    private val searchDataProvider: SearchDataProviding
) : ViewModel() {
    private val _state = MutableStateFlow(SearchState.IDLE)
    val state: StateFlow<SearchState> = _state.asStateFlow()

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _results = MutableStateFlow<List<SearchResult>>(emptyList())
    val results: StateFlow<List<SearchResult>> = _results.asStateFlow()

    private var searchJob: Job? = null

    fun onSearchQueryChanged(query: String) {
        _query.value = query
        // Cancelling the older job first means only the most recent query can write results or
        // state.
        searchJob?.cancel()

        if (query.isBlank()) {
            // clearResults also sets the query to "", so a whitespace-only query such as "   " is
            // stored as an empty string.
            clearResults()
            return
        }

        // LOADING is set before the debounce delay, so the loading state also covers the 300 ms
        // wait.
        _state.value = SearchState.LOADING
        searchJob = viewModelScope.launch {
            // Debounce typing before searching.
            delay(300)
            // The search uses the trimmed text ("  foo " becomes "foo"), while the query flow
            // keeps what was typed.
            performSearch(query.trim())
        }
    }

    fun clearResults() {
        searchJob?.cancel()
        _query.value = ""
        _results.value = emptyList()
        _state.value = SearchState.IDLE
    }

    private suspend fun performSearch(query: String) {
        try {
            val results = searchDataProvider.searchMessages(
                query,
                conversationId,
                null,
                accountId,
                100
            )
            _results.value = results
            _state.value = if (results.isEmpty()) SearchState.EMPTY else SearchState.SUCCESS
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a superseded search never sets ERROR over the state
            // of the newer one.
            throw e
        } catch (_: Exception) {
            _results.value = emptyList()
            _state.value = SearchState.ERROR
        }
    }
}
