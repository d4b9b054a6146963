/*
 * Renders the group list and maps its callbacks to navigation: opening a conversation goes to the
 * route AppDestination.conversation builds from "group" and the conversation id, and creating a
 * group goes to "new_group".
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.services.InitialSyncStatus
import no_org.com.emailchat.ui.views.grouplist.GroupListView
import no_org.com.emailchat.viewmodels.GroupListViewModel

/** Gruppenliste mit Navigation zu Unterhaltungen und neuer Gruppe. */
internal class MainTabGroupListEntry(
    private val groupListViewModel: GroupListViewModel,
    private val navController: NavHostController,
    private val onRetryInitialSync: () -> Unit,
    private val initialSyncStatusDelegate: State<InitialSyncStatus?>,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, it: NavBackStackEntry) {
        // Reading the delegate's value here means a change to that State recomposes the list with
        // the new sync status; retry taps go straight to the injected callback.
        GroupListView(
            viewModel = groupListViewModel,
            onOpenConversation = { conv ->
                navController.navigate(AppDestination.conversation("group", conv.id.toString()))
            },
            onCreateGroup = { navController.navigate("new_group") },
            initialSyncStatus = initialSyncStatusDelegate.value,
            onRetryInitialSync = onRetryInitialSync
        )
    }
}
