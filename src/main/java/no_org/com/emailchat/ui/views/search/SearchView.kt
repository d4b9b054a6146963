/*
 * Shows message search on top of SearchViewModel, which supplies three separate flows: the query
 * text, a SearchState, and the result list. The search field sends every keystroke to
 * onSearchQueryChanged, and the view model then moves the state and results. The state alone picks
 * what fills the space below the field. Whether the view model has a conversation id chooses the
 * title and the placeholder text.
 */
package no_org.com.emailchat.ui.views.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.models.SearchResult
import no_org.com.emailchat.ui.components.MessageSearchResultRow
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.views.shared.EmptyState
import no_org.com.emailchat.ui.views.shared.ErrorState
import no_org.com.emailchat.ui.views.shared.ListSearchField
import no_org.com.emailchat.ui.views.shared.LoadingPlaceholder
import no_org.com.emailchat.viewmodels.SearchState
import no_org.com.emailchat.viewmodels.SearchViewModel

/**
 * Message search over the whole account, or over one conversation when the view model has a
 * conversation id. A tapped result goes to [onResultClick].
 */
@Composable
fun SearchView(
    viewModel: SearchViewModel,
    onResultClick: (SearchResult) -> Unit,
) {
    // Fed back into the field, so the text box shows exactly what the view model holds.
    val query by viewModel.query.collectAsState()
    val state by viewModel.state.collectAsState()
    // Read on every emission, but drawn only in the SUCCESS branch.
    val results by viewModel.results.collectAsState()
    // Read directly instead of collected, so the view treats the search scope as fixed for the
    // life of the view model.
    val inConversation = viewModel.conversationId != null
    val spacing = MaterialTheme.spacing

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        Text(
            text = stringResource(if (inConversation) R.string.search_chat_title else R.string.search_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        ListSearchField(
            query = query,
            onQueryChange = viewModel::onSearchQueryChanged,
            placeholder = stringResource(
                if (inConversation) R.string.search_in_conversation_prompt else R.string.search_all_chats_prompt
            ),
        )
        // Each of the five SearchState values has its own branch.
        when (state) {
            // The IDLE state shows a prompt with the search icon.
            SearchState.IDLE -> EmptyState(
                icon = Icons.Filled.Search,
                title = stringResource(R.string.search_empty_state),
                subtitle = stringResource(R.string.search_empty_subtitle),
            )
            // The LOADING state shows only the spinner.
            SearchState.LOADING -> LoadingPlaceholder()
            // The EMPTY state uses the crossed-out search icon, which sets no results apart from
            // the idle prompt.
            SearchState.EMPTY -> EmptyState(
                icon = Icons.Filled.SearchOff,
                title = stringResource(R.string.search_no_results),
                subtitle = stringResource(R.string.search_no_results_subtitle),
            )
            // The ERROR state shows a fixed message; the cause is not passed through.
            SearchState.ERROR -> ErrorState(message = stringResource(R.string.search_error_messages))
            SearchState.SUCCESS -> LazyColumn {
                // Keying by result id lets LazyColumn keep each row's state as the list changes;
                // ids must be unique within results, or LazyColumn throws.
                items(results, key = { it.id }) { result ->
                    MessageSearchResultRow(result = result, onOpen = onResultClick)
                }
            }
        }
    }
}
