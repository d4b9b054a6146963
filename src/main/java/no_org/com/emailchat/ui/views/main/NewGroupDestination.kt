/*
 * Shows NewGroupView with the group view model and handles its two exits: adding members and
 * opening the created group. For the add_members route, the selected emails are handed to
 * AddMembersViewModel before navigating, so that screen starts with them preselected. Opening a
 * group builds a conversation route with the "group" type.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.ui.views.newgroup.NewGroupView
import no_org.com.emailchat.viewmodels.AddMembersViewModel
import no_org.com.emailchat.viewmodels.NewGroupViewModel

// Content of the new group route; replaces itself with the created group conversation.
internal class NewGroupDestination(
    private val newGroupViewModel: NewGroupViewModel,
    private val addMembersViewModel: AddMembersViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        NewGroupView(
            viewModel = newGroupViewModel,
            onAddMembers = {
                addMembersViewModel.setPreselected(newGroupViewModel.uiState.value.selectedEmails)
                navController.navigate("add_members")
            },
            onOpenConversation = { id ->
                navController.navigate(AppDestination.conversation("group", id.toString())) {
                    // Pops new_group and everything above it, including any add_members entry, so
                    // back from the group conversation never lands on the creation flow.
                    popUpTo("new_group") { inclusive = true }
                }
            },
        )
    }
}
