/*
 * Renders the group info screen for a navigation entry. A UUID parsed from the id argument selects
 * a view model from AppGraph, kept per id, or an error text is shown when parsing fails. The
 * invite callback reads the view model's title, collected as Compose state; the other callbacks
 * pop the back stack or navigate to image and file routes.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.util.UUID
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.R
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.ui.views.groupinfo.GroupInfoView

internal class GroupInfoRouteContent(
    private val navController: NavHostController,
    private val appGraph: AppGraph
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val conversationId = entry.arguments?.getString("id")?.toUuidOrNull()
        if (conversationId == null) {
            Text(stringResource(R.string.error_conversation_unavailable))
            return
        }

        val viewModel = remember(conversationId) {
            appGraph.makeGroupInfoViewModel(conversationId)
        }
        // collectAsState is called with no initial value, which is the StateFlow overload; a title
        // change recomposes this content.
        val groupTitle = viewModel.title.collectAsState()
        // The State object stays the same across recompositions, so this lambda is not rebuilt
        // when the title changes. Instead it reads groupTitle.value when invoked, so a rename made
        // before tapping passes the new title to inviteLink.
        val onGenerateInviteRequested = remember(navController, groupTitle) {
            { token: String ->
                navController.navigate(
                    AppDestination.inviteLink(token, groupTitle.value)
                )
            }
        }
        val onBackRequested = remember(navController) { { navController.popBackStack(); Unit } }
        val onImageViewerRequested = remember(navController) {
            { id: UUID -> navController.navigate(AppDestination.imageViewer(id.toString())) }
        }
        val onFilePreviewRequested = remember(navController) {
            { id: UUID -> navController.navigate(AppDestination.filePreview(id.toString())) }
        }

        GroupInfoView(
            viewModel = viewModel,
            onGenerateInviteRequested = onGenerateInviteRequested,
            onBackRequested = onBackRequested,
            onImageViewerRequested = onImageViewerRequested,
            onFilePreviewRequested = onFilePreviewRequested
        )
    }
}
