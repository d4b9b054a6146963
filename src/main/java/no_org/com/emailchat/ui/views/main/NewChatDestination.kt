/*
 * Wraps NewChatView so the navigation host can show it with the shared contacts view model. When a
 * conversation is opened, it navigates to a conversation route built with the "dm" type and the id
 * as a string.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.ui.views.newchat.NewChatView
import no_org.com.emailchat.viewmodels.ContactsViewModel

// Content of the new chat route; replaces itself with the created conversation.
internal class NewChatDestination(
    private val contactsViewModel: ContactsViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        NewChatView(
            viewModel = contactsViewModel,
            onOpenConversation = { id ->
                navController.navigate(AppDestination.conversation("dm", id.toString())) {
                    // Removing the new_chat entry, inclusively, means pressing back from the
                    // conversation skips the chat picker and returns to the screen beneath it.
                    popUpTo("new_chat") { inclusive = true }
                    // If that conversation route is already on top of the back stack, this reuses
                    // it instead of stacking a second copy.
                    launchSingleTop = true
                }
            },
        )
    }
}
