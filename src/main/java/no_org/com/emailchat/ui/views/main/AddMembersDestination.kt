/*
 * Wraps AddMembersView as a route content object. The nav graph builds it and then calls it at
 * once.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.ui.views.addmembers.AddMembersView
import no_org.com.emailchat.viewmodels.AddMembersViewModel
import no_org.com.emailchat.viewmodels.NewGroupViewModel

// Content of the add_members route; the confirmed selection goes back to the new group form.
internal class AddMembersDestination(
    private val newGroupViewModel: NewGroupViewModel,
    private val addMembersViewModel: AddMembersViewModel,
    private val navController: NavHostController,
) {
    /**
     * Called as AddMembersDestination(...)(this, it). Neither the scope nor the back stack entry
     * is read.
     */
    @Composable
    operator fun invoke(
        contentScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        AddMembersView(
            viewModel = addMembersViewModel,
            onConfirm = { emails ->
                newGroupViewModel.setSelectedEmails(emails)
                navController.popBackStack()
            },
        )
    }
}
