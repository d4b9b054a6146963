/*
 * Builds the signed-in navigation shell from three parts: view models remembered per account, an
 * effect that acts on routes the router hands in, and bars derived from the current back stack
 * route. Tab routes get a title bar and the bottom bar. Settings subpages get a title bar with a
 * back arrow. Every other route draws its own chrome inside the scaffold padding. Tab switches go
 * through the private selectTab extension, which saves and restores each tab's back stack.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.AppRouterState
import no_org.com.emailchat.PendingRoute
import no_org.com.emailchat.R
import no_org.com.emailchat.models.AccountEntity
import no_org.com.emailchat.ui.views.chatlist.ChatListView
import no_org.com.emailchat.ui.views.settings.AccountSettingsView
import no_org.com.emailchat.ui.views.settings.NotificationSettingsView
import no_org.com.emailchat.ui.views.settings.RoadmapView

/**
 * The main shell of a signed-in account: the four tabs of [MainTab] in a bottom bar over one
 * navigation host that holds every route of [AppDestination]. The view models of the selected
 * account are made here, once per account, and each route's content gets the ones it shows; those
 * of screens that show stored contacts or muted chats are made, or load again, as the screen shows.
 * A route handed in through [routerState] (notification, deep link) is consumed and navigated to,
 * once the navigation host has set its graph.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainTabView(
    appGraph: AppGraph,
    routerState: AppRouterState,
    selectedAccount: AccountEntity,
    onLogout: () -> Unit,
    onSelectedAccountChange: suspend (String) -> Unit,
    onAddAccount: () -> Unit,
) {
    // Nothing here keys the controller to accountId. A change of account rebuilds the view models,
    // but it does not by itself reset this back stack.
    val navController = rememberNavController()
    val accountId = selectedAccount.id
    // Keyed on the account, so switching accounts builds the lists and settings anew for it.
    val chatListViewModel = remember(accountId) { appGraph.makeChatListViewModel(accountId) }
    val groupListViewModel = remember(accountId) { appGraph.makeGroupListViewModel(accountId) }
    val channelListViewModel = remember(accountId) { appGraph.makeChannelListViewModel(accountId) }
    val settingsViewModel = remember(accountId) { appGraph.makeSettingsViewModel(accountId) }
    // The new group and add members routes share these two instances. That sharing is how the
    // emails picked on add_members reach the new group form.
    val newGroupViewModel = remember(accountId) { appGraph.makeNewGroupViewModel(accountId) }
    val addMembersViewModel = remember(accountId) { appGraph.makeAddMembersViewModel(accountId) }
    val newChannelViewModel = remember(accountId) { appGraph.makeNewChannelViewModel(accountId) }
    val subscribeConfirmationViewModel = remember(accountId) { appGraph.makeSubscribeConfirmationViewModel(accountId) }
    // Read once here. The chats tab gets the current value, while the groups and channels entries
    // get the State object itself.
    val initialSyncStatus = appGraph.initialSyncCoordinator.status.collectAsState()
    // Coroutines started from this scope, such as a sync retry, are cancelled when the shell
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The retry action of the sync banners.
    val onRetryInitialSync: () -> Unit = remember(appGraph) { { scope.launch { retryInitialSync(appGraph) } } }

    // A pending route is taken once, when it arrives or when the shell first shows, and replaced
    // by the screen it names.
    val pendingRoute by routerState.pendingRoute.collectAsState()
    // The effect restarts on each new pendingRoute value and returns at once when the value is
    // null.
    LaunchedEffect(pendingRoute) {
        if (pendingRoute == null) return@LaunchedEffect
        // first() suspends until the back stack has an entry. That only happens after the NavHost
        // below has set its graph, so navigate is never called on a graph that is not ready.
        navController.currentBackStackEntryFlow.first()
        // The route is taken again through consumePendingRoute rather than from the collected
        // value. A null result, when nothing is left to take, does nothing.
        when (val route = routerState.consumePendingRoute()) {
            is PendingRoute.Conversation -> navController.navigate(
                AppDestination.conversation(route.conversationType, route.conversationId, route.messageId),
            )
            is PendingRoute.ChannelInvite -> navController.navigate(
                AppDestination.subscribeConfirmation(route.channelId, route.adminEmail, route.channelName, route.isPublic),
            )
            // Settings is a tab, so it goes through selectTab. That keeps the tab stacks instead
            // of pushing a second settings screen on top.
            PendingRoute.Settings -> navController.selectTab(MainTab.SETTINGS)
            null -> Unit
        }
    }

    // Null until the graph has its first entry. For routes with arguments this is the pattern
    // string, not the concrete path, so the comparisons below match patterns.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // Null on any non-tab route, which hides the bottom bar and the new-conversation actions.
    val currentTab = MainTab.entries.firstOrNull { it.route == currentRoute }
    // The tabs and the settings pages get a bar with their title; the other routes draw their own.
    val title = currentTab?.label ?: when (currentRoute) {
        AppDestination.ACCOUNT_SETTINGS -> stringResource(R.string.settings_account_title)
        AppDestination.NOTIFICATION_SETTINGS -> stringResource(R.string.settings_notifications_title)
        AppDestination.STORAGE_SETTINGS -> stringResource(R.string.settings_storage_title)
        AppDestination.ROADMAP -> stringResource(R.string.roadmap_title)
        else -> null
    }
    // Each list tab starts its own kind of conversation.
    val newConversation = when (currentTab) {
        // Each pair holds the route to open and the string used as the add button's content
        // description.
        MainTab.CHATS -> AppDestination.NEW_CHAT to R.string.new_chat_title
        MainTab.GROUPS -> AppDestination.NEW_GROUP to R.string.new_group_title
        MainTab.CHANNELS -> AppDestination.NEW_CHANNEL to R.string.new_channel_title
        else -> null
    }

    // The scaffold's inner padding goes to the NavHost, so routes without a bar still sit above
    // the bottom bar whenever it shows.
    Scaffold(
        topBar = {
            if (title != null) {
                // A bar is drawn only when a title was found: on the tabs and on the four settings
                // pages listed above.
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        if (currentTab == null) {
                            // The back arrow shows only off the tabs, which in practice means on
                            // the settings subpages.
                            IconButton(onClick = { navController.popBackStack() }) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                            }
                        }
                    },
                    actions = {
                        if (newConversation != null) {
                            // Search and add show only on the three list tabs; the settings tab
                            // has neither. Search is opened without a conversation id.
                            IconButton(onClick = { navController.navigate(AppDestination.search()) }) {
                                Icon(Icons.Filled.Search, contentDescription = stringResource(R.string.search_title))
                            }
                            IconButton(onClick = { navController.navigate(newConversation.first) }) {
                                Icon(Icons.Filled.Add, contentDescription = stringResource(newConversation.second))
                            }
                        }
                    },
                )
            }
        },
        bottomBar = {
            if (currentTab != null) {
                // All tabs are listed in MainTab.entries order. The icon has no content
                // description because the label beside it names the tab.
                NavigationBar {
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = tab == currentTab,
                            onClick = { navController.selectTab(tab) },
                            icon = { Icon(tab.icon, contentDescription = null) },
                            label = { Text(tab.label) },
                        )
                    }
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = MainTab.CHATS.route,
            modifier = Modifier.padding(innerPadding),
        ) {
            // Chats is the start destination. Its rows open a conversation of type "dm" with no
            // message id.
            composable(MainTab.CHATS.route) {
                ChatListView(
                    viewModel = chatListViewModel,
                    onOpenConversation = { conversation ->
                        navController.navigate(AppDestination.conversation("dm", conversation.id.toString()))
                    },
                    onStartChat = { navController.navigate(AppDestination.NEW_CHAT) },
                    status = initialSyncStatus.value,
                    onRetry = onRetryInitialSync,
                )
            }
            // Route content objects are invoked with the composable's AnimatedContentScope
            // receiver (this) and its back stack entry (it).
            composable(MainTab.GROUPS.route) {
                MainTabGroupListEntry(groupListViewModel, navController, onRetryInitialSync, initialSyncStatus)(this, it)
            }
            composable(MainTab.CHANNELS.route) {
                ChannelListDestination(channelListViewModel, navController, onRetryInitialSync, initialSyncStatus)(this, it)
            }
            composable(MainTab.SETTINGS.route) {
                SettingsDestination(settingsViewModel, navController, onSelectedAccountChange, onAddAccount, onLogout)(this, it)
            }
            // Shares settingsViewModel with the settings tab, so changes made here show on the tab
            // on return.
            composable(AppDestination.ACCOUNT_SETTINGS) {
                AccountSettingsView(viewModel = settingsViewModel, onLogout = onLogout)
            }
            composable(AppDestination.NOTIFICATION_SETTINGS) {
                // This remember lives in the route's composition, not the shell's, so the view
                // model is built again each time this route is composed anew.
                NotificationSettingsView(viewModel = remember { appGraph.makeNotificationSettingsViewModel(accountId) })
            }
            composable(AppDestination.STORAGE_SETTINGS) {
                MainTabStorageSettingsEntry(settingsViewModel)(this, it)
            }
            composable(AppDestination.ROADMAP) {
                RoadmapView()
            }
            // The message id is optional and defaults to null, so a plain conversation route and
            // one scrolled to a message share this pattern.
            composable(
                AppDestination.conversationPattern(),
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType },
                    navArgument("messageId") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { ConversationRouteContent(routerState, navController, appGraph)(this, it) }
            // An invite that lacks details still opens: the admin email and name default to empty
            // strings and isPublic to false.
            composable(
                AppDestination.subscribeConfirmationPattern(),
                arguments = listOf(
                    navArgument("channelId") { type = NavType.StringType },
                    navArgument("adminEmail") { type = NavType.StringType; defaultValue = "" },
                    navArgument("channelName") { type = NavType.StringType; defaultValue = "" },
                    // MainTabSubscribeConfirmationEntry reads it with getBoolean.
                    navArgument("isPublic") { type = NavType.BoolType; defaultValue = false },
                ),
            ) { MainTabSubscribeConfirmationEntry(subscribeConfirmationViewModel, navController)(this, it) }
            composable(AppDestination.NEW_CHAT) {
                // Built per route composition, like the notification settings model, so the
                // contact list is fetched again on each visit.
                NewChatDestination(remember { appGraph.makeContactsViewModel(accountId) }, navController)(this, it)
            }
            composable(AppDestination.NEW_GROUP) {
                NewGroupDestination(newGroupViewModel, addMembersViewModel, navController)(this, it)
            }
            composable(AppDestination.ADD_MEMBERS) {
                // Runs once each time this route enters composition, so contacts are reloaded
                // before the picker shows them.
                LaunchedEffect(Unit) { addMembersViewModel.loadContacts() }
                AddMembersDestination(newGroupViewModel, addMembersViewModel, navController)(this, it)
            }
            composable(AppDestination.NEW_CHANNEL) { MainTabViewNewChannelContent(newChannelViewModel, navController) }
            // A null conversation id makes this the search of all conversations; a set one is
            // passed through to the search screen.
            composable(
                AppDestination.searchPattern(),
                arguments = listOf(navArgument("conversationId") { type = NavType.StringType; nullable = true; defaultValue = null }),
            ) { SearchDestination(accountId, navController, appGraph)(this, it) }
            // These routes get appGraph and the controller, not a view model from above.
            composable(AppDestination.dmInfoPattern()) { DMInfoRouteContent(navController, appGraph)(this, it) }
            composable(AppDestination.groupInfoPattern()) { GroupInfoRouteContent(navController, appGraph)(this, it) }
            composable(AppDestination.channelInfoPattern()) { ChannelInfoDestination(navController, appGraph)(this, it) }
            composable(AppDestination.imageViewerPattern()) { ImageViewerDestination(appGraph, navController)(this, it) }
            composable(AppDestination.filePreviewPattern()) { FilePreviewDestination(appGraph, navController)(this, it) }
            // Both the link and the channel name may be missing and then arrive as null.
            composable(
                AppDestination.inviteLinkPattern(),
                arguments = listOf(
                    navArgument("link") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("channelName") { type = NavType.StringType; nullable = true; defaultValue = null },
                ),
            ) { MainTabInviteLinkEntry(navController)(this, it) }
        }
    }
}

/**
 * Shows [tab] with the back stack of its own kept: the other tabs' stacks are saved on the way out
 * and restored on return, and tapping the tab on show does nothing.
 */
private fun NavHostController.selectTab(tab: MainTab) {
    // Example: on Groups with a conversation pushed, tapping Channels saves the Groups stack, pops
    // back to Chats and pushes Channels. Tapping Groups later brings the conversation back.
    navigate(tab.route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
