/*
 * Shows the channel list screen: a search field above a lazy list that holds either a single
 * status item or one row per channel. The screen reads its channels, query and loading flag from
 * ChannelListViewModel as state, so any new value emitted redraws the screen. Search edits, pin,
 * mute, archive and delete all go back to the view model by channel id. Opening a channel and
 * creating one are passed up to the caller through callbacks.
 */
package no_org.com.emailchat.ui.views.channellist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.services.InitialSyncStatus
import no_org.com.emailchat.ui.components.ConversationRow
import no_org.com.emailchat.ui.components.ConversationRowContextMenu
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.ui.util.formatConversationListTimestamp
import no_org.com.emailchat.ui.views.shared.EmptyState
import no_org.com.emailchat.ui.views.shared.InitialSyncStatusView
import no_org.com.emailchat.ui.views.shared.ListSearchField
import no_org.com.emailchat.ui.views.shared.SwipeConversationListRow
import no_org.com.emailchat.viewmodels.ChannelListViewModel

/**
 * The caller supplies initialSyncStatus only when it wants sync progress shown in place of the
 * empty state; left null, an empty list falls through to the create-channel prompt.
 */
@Composable
fun ChannelListView(
    viewModel: ChannelListViewModel,
    onOpenConversation: (ConversationEntity) -> Unit,
    onCreateChannel: () -> Unit,
    initialSyncStatus: InitialSyncStatus? = null,
    onRetryInitialSync: () -> Unit = {},
) {
    // collectAsState subscribes for the life of this composition, so each value the view model
    // emits recomposes the list below.
    val channels by viewModel.channels.collectAsState()
    val query by viewModel.query.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val spacing = MaterialTheme.spacing

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // The field shows the view model's query and sends every edit to search, so the text and
        // the list both come from view model state.
        ListSearchField(
            query = query,
            onQueryChange = viewModel::search,
            placeholder = stringResource(R.string.channel_list_search_prompt),
        )

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Branches are tried in order and only the first match is drawn, so their order sets
            // priority. For example, a query of "abc" with no channels shows "no results" even
            // while loading. An empty list with no query while loading shows the loading message,
            // not sync status.
            when {
                query.isNotBlank() && channels.isEmpty() -> item {
                    EmptyState(
                        icon = Icons.Filled.Campaign,
                        title = stringResource(R.string.search_no_results),
                    )
                }
                // The loading message appears only when there is nothing to show; channels already
                // present stay visible while loading.
                isLoading && channels.isEmpty() -> item {
                    EmptyState(
                        icon = Icons.Filled.Campaign,
                        title = stringResource(R.string.loading),
                        subtitle = stringResource(R.string.initial_sync_processing),
                    )
                }
                // Shows sync progress, with a retry action, when the list is empty and the caller
                // passed a status.
                channels.isEmpty() && initialSyncStatus != null -> item {
                    InitialSyncStatusView(status = initialSyncStatus, onRetry = onRetryInitialSync)
                }
                // Last empty case: no query, not loading and no sync status, so the user is
                // offered the create-channel action.
                channels.isEmpty() -> item {
                    EmptyState(
                        icon = Icons.Filled.Campaign,
                        title = stringResource(R.string.channel_list_empty_title),
                        subtitle = stringResource(R.string.channel_list_empty_subtitle),
                        actionLabel = stringResource(R.string.new_channel_title),
                        onAction = onCreateChannel,
                    )
                }
                else -> items(channels, key = { it.id }) { entity ->
                    SwipeConversationListRow(
                        onArchive = { viewModel.archive(entity.id) },
                        onDelete = { viewModel.delete(entity.id) },
                    ) {
                        // Archive and delete can be reached both by swiping and from the context
                        // menu, and both paths call the same view model methods. A missing title
                        // falls back to groupId, and a missing preview falls back to the
                        // empty-list subtitle text.
                        ConversationRowContextMenu(
                            isPinned = entity.isPinned,
                            isMuted = entity.isMuted,
                            onOpen = { onOpenConversation(entity) },
                            onTogglePin = { viewModel.togglePin(entity.id) },
                            onToggleMute = { viewModel.toggleMute(entity.id) },
                            onArchive = { viewModel.archive(entity.id) },
                            onDelete = { viewModel.delete(entity.id) },
                            content = { rowModifier ->
                                ConversationRow(
                                    name = entity.title ?: entity.groupId,
                                    messagePreview = entity.lastMessagePreview
                                        ?: stringResource(R.string.channel_list_empty_subtitle),
                                    timestamp = formatConversationListTimestamp(entity.lastMessageDate),
                                    unreadCount = entity.unreadCount,
                                    isPinned = entity.isPinned,
                                    isMuted = entity.isMuted,
                                    modifier = rowModifier,
                                    Icons.Filled.Campaign,
                                    false,
                                )
                            },
                        )
                    }
                    // The divider is emitted inside each item, so every row gets one, including
                    // the last.
                    HorizontalDivider()
                }
            }
        }
    }
}
