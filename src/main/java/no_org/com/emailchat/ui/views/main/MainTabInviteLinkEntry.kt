package no_org.com.emailchat.ui.views.main

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import no_org.com.emailchat.ui.views.invitelink.InviteLinkView

/**
 * Invite link screen. The optional "link" and "channelName" route arguments are
 * passed on [android.net.Uri.decode]d to prefill the view.
 */
internal class MainTabInviteLinkEntry(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both arguments arrive URL-encoded and are decoded before use. An absent argument, or no
        // arguments at all, passes null for that preset.
        val presetLink = entry.arguments?.getString("link")?.let(Uri::decode)
        val presetChannelName = entry.arguments?.getString("channelName")?.let(Uri::decode)
        InviteLinkView(
            presetLink = presetLink,
            presetChannelName = presetChannelName,
            onBack = { navController.popBackStack() }
        )
    }
}
