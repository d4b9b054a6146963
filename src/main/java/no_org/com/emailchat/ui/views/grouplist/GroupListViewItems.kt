/*
 * Holds two lazy item bodies for GroupListView's when branches in top-level vals, so item(content
 * = ...) gets the same lambda on each recomposition: a no-results message for searches and a
 * loading placeholder.
 */
package no_org.com.emailchat.ui.views.grouplist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.views.shared.EmptyState
import no_org.com.emailchat.ui.views.shared.LoadingPlaceholder

/** Stable @Composable references extracted from [GroupListView]. */

internal val groupListViewNoResults: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        icon = Icons.Filled.SearchOff,
        title = stringResource(R.string.group_list_no_results_title),
    )
}

/**
 * Shown only while loading with an empty list and a blank query.
 */
internal val groupListViewLoadingPlaceholder: @Composable LazyItemScope.() -> Unit = {
    LoadingPlaceholder()
}
