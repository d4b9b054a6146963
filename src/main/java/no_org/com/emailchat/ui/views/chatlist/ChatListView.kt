/*
 * Renders a searchable conversation list driven by three state flows from ChatListViewModel: the
 * conversations, the search query and a loading flag. Typing in the search field calls the view
 * model's search, and the flows it updates recompose the body. The body then shows one of four
 * states: a loading placeholder, an initial sync status view, an empty or no-results message, or a
 * lazy list of rows. Each row is wrapped in a swipe container and a context menu, both of which
 * send pin, mute, archive and delete actions back to the view model by conversation id, while
 * opening a conversation is left to the caller.
 */
package no_org.com.emailchat.ui.views.chatlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.SearchOff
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
import no_org.com.emailchat.ui.views.shared.LoadingPlaceholder
import no_org.com.emailchat.ui.views.shared.SwipeConversationListRow
import no_org.com.emailchat.viewmodels.ChatListViewModel

/**
 * The status and onRetry values are used only when the list is empty and no search is entered;
 * with the default null status, that case falls through to the plain empty state.
 */
@Composable
fun ChatListView(
    viewModel: ChatListViewModel,
    onOpenConversation: (ConversationEntity) -> Unit,
    onStartChat: () -> Unit,
    status: InitialSyncStatus? = null,
    onRetry: () -> Unit = {},
) {
    // Each collectAsState call subscribes to its flow, so any emission from the view model
    // recomposes this view with the new value.
    val conversations by viewModel.conversations.collectAsState()
    val query by viewModel.query.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val spacing = MaterialTheme.spacing

    Column(
        modifier =
            Modifier.fillMaxSize()
                .padding(horizontal = spacing.lg),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        ListSearchField(
            query = query,
            onQueryChange = viewModel::search,
            placeholder = stringResource(id = R.string.chat_list_search_prompt),
        )

        when {
            // The placeholder appears only while nothing is loaded yet; if conversations already
            // exist during a reload, the list stays visible instead of being replaced.
            isLoading && conversations.isEmpty() -> LoadingPlaceholder()
            conversations.isEmpty() -> {
                when {
                    // Order matters here: a blank query, which includes one made only of spaces,
                    // counts as no search, so sync progress takes priority over the generic empty
                    // state whenever a status is supplied.
                    query.isBlank() && status != null ->
                        InitialSyncStatusView(status = status, onRetry = onRetry)

                    // A blank query without a status shows the invitation to start a chat; any
                    // non-blank query with no matches falls to the no-results state, which has no
                    // action.
                    query.isBlank() ->
                        EmptyState(
                            icon = Icons.Filled.ChatBubbleOutline,
                            title = stringResource(id = R.string.chat_list_empty_title),
                            subtitle = stringResource(id = R.string.chat_list_empty_subtitle),
                            actionLabel = stringResource(id = R.string.chat_list_action_start),
                            onAction = onStartChat,
                        )

                    else ->
                        EmptyState(
                            icon = Icons.Filled.SearchOff,
                            title = stringResource(id = R.string.chat_list_no_results_title),
                        )
                }
            }

            else -> {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keying by id keeps each item's swipe and menu state attached to the same
                    // conversation when the list reorders, for example after pinning.
                    items(conversations, key = { it.id }) { row ->
                        SwipeConversationListRow(
                            onArchive = { viewModel.archive(row.id) },
                            onDelete = { viewModel.delete(row.id) },
                        ) {
                            // Archive and delete are reachable from both the swipe and the menu
                            // and call the same view model methods. The row name falls back to
                            // groupId when title is null, and the preview falls back to a fixed
                            // string.
                            ConversationRowContextMenu(
                                isPinned = row.isPinned,
                                isMuted = row.isMuted,
                                onOpen = { onOpenConversation(row) },
                                onTogglePin = { viewModel.togglePin(row.id) },
                                onToggleMute = { viewModel.toggleMute(row.id) },
                                onArchive = { viewModel.archive(row.id) },
                                onDelete = { viewModel.delete(row.id) },
                            ) { rowModifier ->
                                ConversationRow(
                                    name = row.title ?: row.groupId,
                                    messagePreview =
                                        row.lastMessagePreview
                                            ?: stringResource(
                                                id = R.string.conversation_empty,
                                            ),
                                    timestamp = formatConversationListTimestamp(row.lastMessageDate),
                                    unreadCount = row.unreadCount,
                                    isPinned = row.isPinned,
                                    isMuted = row.isMuted,
                                    modifier = rowModifier,
                                )
                            }
                        }
                        // The divider belongs to the same lazy item, so one follows every row,
                        // including the last.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
