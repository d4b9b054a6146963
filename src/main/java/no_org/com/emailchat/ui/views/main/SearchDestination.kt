/*
 * Reads an optional conversationId argument from the back stack entry and parses it into a UUID.
 * It then asks the app graph for a search view model scoped to the account and, when present, that
 * conversation. Result clicks go to openSearchResult with a flag saying whether the search was
 * limited to one conversation.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.util.UUID
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.ui.views.search.SearchView

// Content of the search route; searches one conversation when a conversation id is given.
internal class SearchDestination(
    private val accountId: UUID,
    private val navController: NavHostController,
    private val appGraph: AppGraph,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val conversationIdString = entry.arguments
            ?.getString("conversationId")
        // A missing argument and a string that toUuidOrNull rejects both give null, so the search
        // is not limited to a conversation.
        val searchInConversationId = conversationIdString?.toUuidOrNull()
        // Keyed on both ids, the view model survives recompositions and is rebuilt only when the
        // account or conversation changes; without remember, each recomposition would create a
        // fresh model and drop its state.
        val searchViewModel = remember(accountId, searchInConversationId) {
            appGraph.makeSearchViewModel(accountId, searchInConversationId)
        }
        // The flag is true only when a conversation id was parsed successfully.
        SearchView(
            viewModel = searchViewModel,
            onResultClick = { result -> openSearchResult(navController, result, searchInConversationId != null) },
        )
    }
}
