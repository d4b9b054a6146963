/*
 * Renders a conversation navigation entry. It parses the id argument as a UUID and shows an error
 * text if that fails; otherwise it builds a ConversationView with a view model from AppGraph, kept
 * per id. Each navigation action is a remembered lambda that sends NavHostController to an
 * AppDestination route. The visibility callbacks report the on-screen conversation id to
 * AppRouterState.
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
import no_org.com.emailchat.AppRouterState
import no_org.com.emailchat.R
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.ui.views.conversation.ConversationView

internal class ConversationRouteContent(
    private val routerState: AppRouterState,
    private val navController: NavHostController,
    private val appGraph: AppGraph
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing type or id argument falls back to an empty string. An empty id then fails the
        // UUID parse below, and an empty type selects the direct-message info route.
        val conversationType = entry.arguments?.getString("type") ?: ""
        val conversationId = entry.arguments?.getString("id") ?: ""
        // Unlike type and id, messageId stays null when absent instead of defaulting to an empty
        // string.
        val scrollToMessageId = entry.arguments?.getString("messageId")
        val parsedConversationId = conversationId.toUuidOrNull()
        // Returning early skips every remember below, so no view model is created for an
        // unparsable id.
        if (parsedConversationId == null) {
            Text(stringResource(R.string.error_conversation_unavailable))
            return
        }

        // Keyed on the parsed id, so recomposition reuses the same view model, while a different
        // id creates a fresh one.
        val viewModel = remember(parsedConversationId) {
            appGraph.makeConversationViewModel(parsedConversationId)
        }
        val onConversationVisible = remember(routerState) {
            { visibleConversationId: UUID -> routerState.setVisibleConversation(visibleConversationId) }
        }
        val onConversationHidden = remember(routerState) {
            { hiddenConversationId: UUID -> routerState.clearVisibleConversation(hiddenConversationId) }
        }
        // popBackStack returns a Boolean, and the trailing Unit gives the lambda the type () ->
        // Unit.
        val onBackRequested = remember(navController) { { navController.popBackStack(); Unit } }
        val onGroupInfoRequested = remember(conversationType, conversationId, navController) {
            {
                // For example, type "channel" opens channelInfo(id), while any unmatched value,
                // including "" from a missing argument, opens dmInfo(id). The raw id string is
                // passed here, not the parsed UUID.
                val route = when (conversationType) {
                    "group" -> AppDestination.groupInfo(conversationId)
                    "channel" -> AppDestination.channelInfo(conversationId)
                    else -> AppDestination.dmInfo(conversationId)
                }
                navController.navigate(route)
            }
        }
        val onSearchRequested = remember(conversationId, navController) {
            { navController.navigate(AppDestination.search(conversationId)) }
        }
        val onImageViewerRequested = remember(navController) {
            { id: UUID -> navController.navigate(AppDestination.imageViewer(id.toString())) }
        }
        val onFilePreviewRequested = remember(navController) {
            { id: UUID -> navController.navigate(AppDestination.filePreview(id.toString())) }
        }

        ConversationView(
            viewModel = viewModel,
            conversationType = conversationType,
            conversationId = conversationId,
            scrollToMessageId = scrollToMessageId,
            onConversationVisible = onConversationVisible,
            onConversationHidden = onConversationHidden,
            onBackRequested = onBackRequested,
            onGroupInfoRequested = onGroupInfoRequested,
            onSearchRequested = onSearchRequested,
            onImageViewerRequested = onImageViewerRequested,
            onFilePreviewRequested = onFilePreviewRequested,
        )
    }
}
