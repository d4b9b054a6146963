/*
 * Keeps two lazy-list item bodies as object vals, each created once: an empty state with a
 * search-off icon when nothing matches, and a loading placeholder.
 */
package no_org.com.emailchat.ui.views.channellist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.views.shared.EmptyState
import no_org.com.emailchat.ui.views.shared.LoadingPlaceholder

internal object ComposableSingletons {
    /**
     * The LazyItemScope receiver matches the content type of a single lazy item, so this can be
     * passed straight to item().
     */
    val noResultsItem: @Composable LazyItemScope.() -> Unit =
        {
            EmptyState(
                icon = Icons.Default.SearchOff,
                title = stringResource(R.string.channel_list_no_results_title),
            )
        }
    val loadingItem: @Composable LazyItemScope.() -> Unit =
        {
            LoadingPlaceholder()
        }
}
