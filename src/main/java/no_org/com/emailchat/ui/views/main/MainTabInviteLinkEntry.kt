package no_org.com.emailchat.ui.views.main

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.ui.views.invitelink.InviteLinkView

/**
 * Invite link screen. The optional "link" and "channelName" route arguments are
 * passed on as navigation decoded them to prefill the view.
 */
internal class MainTabInviteLinkEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Navigation has already decoded what AppDestination.inviteLink encoded; decoding again would
        // turn the link's own escapes (%26, %20) into raw characters. An absent argument, or no
        // arguments at all, passes null for that preset.
        val presetLink = entry.arguments?.getString("link")
        val presetChannelName = entry.arguments?.getString("channelName")
        InviteLinkView(
            link = presetLink,
            channelName = presetChannelName,
            onDone = { navController.popBackStack() }
        )
    }
}
