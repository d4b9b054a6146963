/*
 * Renders the direct-message info screen for a navigation entry. The id argument must parse as a
 * UUID, or an error text is shown; otherwise a DMInfoView gets a view model from AppGraph, kept
 * per id, plus remembered callbacks that navigate to image and file routes.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.util.UUID
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.R
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.ui.views.dminfo.DMInfoView

internal class DMInfoRouteContent(
    private val navController: NavHostController,
    private val appGraph: AppGraph
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val conversationId = entry.arguments?.getString("id")?.toUuidOrNull()
        // A missing id argument and a non-UUID string both produce null here and end in the same
        // error text.
        if (conversationId == null) {
            Text(stringResource(R.string.error_conversation_unavailable))
            return
        }

        // Keyed on the parsed id, so recomposition keeps this view model and a different id
        // replaces it.
        val viewModel = remember(conversationId) {
            appGraph.makeDMInfoViewModel(conversationId)
        }
        val onImageViewerRequested = remember(navController) {
            { id: UUID -> navController.navigate(AppDestination.imageViewer(id.toString())) }
        }
        val onFilePreviewRequested = remember(navController) {
            { id: UUID -> navController.navigate(AppDestination.filePreview(id.toString())) }
        }

        DMInfoView(
            viewModel = viewModel,
            onImageViewerRequested = onImageViewerRequested,
            onFilePreviewRequested = onFilePreviewRequested
        )
    }
}
