/*
 * Reads the "id" route argument as a UUID and, when it parses, shows ChannelInfoView with a view
 * model built for it; otherwise it shows only an error text. The id first selects a conversation
 * row, whose channelId then selects the channel row, which is loaded in the background. The
 * callbacks push invite-link, image-viewer or file-preview routes, or pop back.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.util.UUID
import no_org.com.emailchat.AppGraph
import no_org.com.emailchat.R
import no_org.com.emailchat.channelInviteLink
import no_org.com.emailchat.models.ChannelEntity
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.ui.views.channelinfo.ChannelInfoView

/** Navigation destination that shows the info screen of the channel given by the "id" argument. */
internal class ChannelInfoDestination(
    private val navController: NavHostController,
    private val appGraph: AppGraph,
) {
    @Composable
    operator fun invoke(
        it: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle, a missing key and a string that toUuidOrNull rejects all give
        // null here.
        val channelId = entry.arguments?.getString("id")?.toUuidOrNull()
        if (channelId == null) {
            Text(stringResource(R.string.error_conversation_unavailable))
            return
        }
        // Keyed on the id, so recompositions reuse one view model and a new id builds a fresh one.
        val model = remember(channelId) {
            appGraph.makeChannelInfoViewModel(channelId)
        }
        // Kept as a State rather than its current value so the navigate callback below can read
        // the latest title.
        val title = model.title.collectAsState()
        // The channel row behind this conversation gives the invite link its channel id, admin and
        // public flag.
        val channel by produceState<ChannelEntity?>(null, channelId) {
            // Stays null until the lookup finishes, and stays null if the conversation, its
            // channelId or the channel row is missing; the invite link is then an empty string.
            value = appGraph.database.conversationDao().getById(channelId)?.channelId
                ?.let { appGraph.database.channelDao().getById(it) }
        }
        // The title is read when the invite link is opened, not when the callback is created.
        val onNavigate = remember(navController, title, channel) {
            { token: String ->
                navController.navigate(
                    AppDestination.inviteLink(
                        link = channel?.let { channelInviteLink(it, token) }.orEmpty(),
                        channelName = title.value,
                    )
                )
            }
        }
        val onBack: () -> Unit = remember(navController) {
            {
                navController.popBackStack()
            }
        }
        // Both attachment callbacks put the UUID into the route in its string form.
        val onAttachment = remember(navController) {
            { id: UUID ->
                navController.navigate(AppDestination.imageViewer(id.toString()))
            }
        }
        val onFile = remember(navController) {
            { id: UUID ->
                navController.navigate(AppDestination.filePreview(id.toString()))
            }
        }
        ChannelInfoView(
            model = model,
            onNavigate = onNavigate,
            onBack = onBack,
            onAttachment = onAttachment,
            onFile = onFile,
        )
    }
}
