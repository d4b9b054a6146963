/*
 * Turns route arguments into a ChannelInviteTarget and shows the subscribe confirmation for it, or
 * an error text when the channel id is absent or not a UUID. After a join it first switches to the
 * channels tab and then opens the joined channel's conversation on top; cancelling pops the back
 * stack.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import no_org.com.emailchat.R
import no_org.com.emailchat.models.toUuidOrNull
import no_org.com.emailchat.services.ChannelInviteTarget
import no_org.com.emailchat.ui.views.subscribeconfirmation.SubscribeConfirmationView
import no_org.com.emailchat.viewmodels.SubscribeConfirmationViewModel

/** Subscribe-/Join-Bestätigung für ein Kanal-Invite-Ziel. */
internal class MainTabSubscribeConfirmationEntry(
    private val subscribeConfirmationViewModel: SubscribeConfirmationViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        val channelId = (entry.arguments?.getString("channelId") ?: "").toUuidOrNull()
        if (channelId == null) {
            Text(text = stringResource(R.string.error_invite_unavailable))
            return
        }
        // Navigation has already decoded what AppDestination.subscribeConfirmation encoded.
        val adminEmail = entry.arguments?.getString("adminEmail").orEmpty()
        // A blank or absent name falls back to the localized unnamed-channel label, so the target
        // always carries a displayable name; for example, "  " shows that label.
        val channelName = entry.arguments?.getString("channelName")?.takeIf { it.isNotBlank() }
        val channelDisplayName = channelName ?: stringResource(R.string.subscribe_unnamed_channel)
        // getBoolean with one argument returns false for an absent key, so the fallback only
        // matters when there are no arguments at all.
        val isPublic = entry.arguments?.getBoolean("isPublic") ?: false
        val target = ChannelInviteTarget(
            channelId = channelId,
            adminEmail = adminEmail,
            channelName = channelDisplayName,
            isPublic = isPublic
        )
        SubscribeConfirmationView(
            viewModel = subscribeConfirmationViewModel,
            invite = target,
            onOpenChannel = { joinedChannelId ->
                navController.navigate(MainTab.CHANNELS.route) {
                    // Popping to the graph's start destination with saveState, together with
                    // launchSingleTop and restoreState, switches to the channels tab without
                    // stacking duplicate entries and keeps the saved tab state.
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
                navController.navigate(
                    AppDestination.conversation("channel", joinedChannelId.toString())
                )
            },
            onCancel = { navController.popBackStack() }
        )
    }
}
