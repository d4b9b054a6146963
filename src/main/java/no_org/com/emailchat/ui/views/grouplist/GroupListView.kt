/*
 * Shows a searchable list of group conversations. The search field sends each edit to the view
 * model's search, and the groups, query and isLoading flows decide what the LazyColumn shows. A
 * single when picks exactly one branch: a no-results message, a loading placeholder, the initial
 * sync status, an empty state with a create action, or the group rows. Each row is wrapped twice,
 * in a swipe container and in a context menu, and both call the same view model methods with the
 * group's id.
 */
package no_org.com.emailchat.ui.views.grouplist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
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
import no_org.com.emailchat.viewmodels.GroupListViewModel

@Composable
fun GroupListView(
    viewModel: GroupListViewModel,
    onOpenConversation: (ConversationEntity) -> Unit,
    onCreateGroup: () -> Unit,
    initialSyncStatus: InitialSyncStatus? = null,
    onRetryInitialSync: () -> Unit = {},
) {
    val groups by viewModel.groups.collectAsState()
    val query by viewModel.query.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val spacing = MaterialTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        ListSearchField(
            query = query,
            onQueryChange = viewModel::search,
            placeholder = stringResource(R.string.group_list_search_prompt),
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Branch order sets the priority when several conditions hold. For example, query
            // "abc" with no groups and isLoading true shows the no-results item, not the loading
            // placeholder. A blank query with isLoading false and a non-null initialSyncStatus
            // shows the sync status instead of the empty state.
            when {
                query.isNotBlank() && groups.isEmpty() -> {
                    item(content = groupListViewNoResults)
                }

                isLoading && groups.isEmpty() -> {
                    item(content = groupListViewLoadingPlaceholder)
                }

                // initialSyncStatus defaults to null, so callers that omit it fall through to the
                // plain empty state.
                groups.isEmpty() && initialSyncStatus != null -> {
                    item { InitialSyncStatusView(status = initialSyncStatus, onRetry = onRetryInitialSync) }
                }

                groups.isEmpty() -> {
                    item {
                        // The empty state's action button calls onCreateGroup.
                        EmptyState(
                            icon = Icons.Filled.Group,
                            title = stringResource(R.string.group_list_empty_title),
                            subtitle = stringResource(R.string.group_list_empty_subtitle),
                            actionLabel = stringResource(R.string.new_group_title),
                            onAction = onCreateGroup,
                        )
                    }
                }

                else -> {
                    // Keyed by conversation id, so swipe and menu state stay with their group when
                    // the list changes; the ids must be unique.
                    items(groups, key = { it.id }) { group ->
                        SwipeConversationListRow(
                            onArchive = { viewModel.archive(group.id) },
                            onDelete = { viewModel.delete(group.id) },
                        ) {
                            // ConversationRow receives clickModifier from the context menu instead
                            // of its own click handler, and opening the conversation is wired
                            // through the menu's onOpen. The row name falls back from subject to
                            // title to groupId, so a null subject with title "Team" shows "Team".
                            // A missing preview shows the empty-list subtitle.
                            ConversationRowContextMenu(
                                isPinned = group.isPinned,
                                isMuted = group.isMuted,
                                onOpen = { onOpenConversation(group) },
                                onTogglePin = { viewModel.togglePin(group.id) },
                                onToggleMute = { viewModel.toggleMute(group.id) },
                                onArchive = { viewModel.archive(group.id) },
                                onDelete = { viewModel.delete(group.id) },
                            ) { clickModifier ->
                                ConversationRow(
                                    name = group.subject ?: group.title ?: group.groupId,
                                    messagePreview = group.lastMessagePreview ?: stringResource(R.string.group_list_empty_subtitle),
                                    timestamp = formatConversationListTimestamp(group.lastMessageDate),
                                    unreadCount = group.unreadCount,
                                    isPinned = group.isPinned,
                                    isMuted = group.isMuted,
                                    modifier = clickModifier,
                                    icon = Icons.Filled.Group,
                                    false,
                                )
                            }
                        }
                        // The divider is emitted inside the same lazy item as its row, so it is
                        // added and removed together with that group.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
