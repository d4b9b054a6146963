/*
 * Shows the channel list from an injected view model and sync status, and turns user actions into
 * navigation. Opening a conversation pushes a conversation route with type "channel" and the
 * conversation's id. Creating a channel pushes the raw "new_channel" route, and the retry callback
 * is passed straight through.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.models.ConversationEntity
import no_org.com.emailchat.services.InitialSyncStatus
import no_org.com.emailchat.ui.views.channellist.ChannelListView
import no_org.com.emailchat.viewmodels.ChannelListViewModel

/** Navigation destination that shows the list of channels. */
internal class ChannelListDestination(
    private val model: ChannelListViewModel,
    private val navController: NavHostController,
    private val onRetryInitialSync: () -> Unit,
    private val initialSyncStatus: State<InitialSyncStatus?>,
) {
    @Composable
    operator fun invoke(it: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered per navController so ChannelListView receives the same lambda across
        // recompositions.
        val onSelectConversation = remember(navController) {
            { c: ConversationEntity ->
                navController.navigate(
                    AppDestination.conversation(
                        type = "channel",
                        id = c.id.toString(),
                    ),
                )
            }
        }
        val onNewChannel = remember(navController) {
            {
                navController.navigate("new_channel")
            }
        }
        // Reading initialSyncStatus.value here makes this destination recompose when the status
        // changes; a null status is passed on unchanged.
        ChannelListView(
            viewModel = model,
            onOpenConversation = onSelectConversation,
            onCreateChannel = onNewChannel,
            initialSyncStatus = initialSyncStatus.value,
            onRetryInitialSync = onRetryInitialSync,
        )
    }
}
