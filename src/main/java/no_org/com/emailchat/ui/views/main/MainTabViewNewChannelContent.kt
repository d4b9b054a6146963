/*
 * Shows the new-channel form and, when the form reports a created channel, opens that channel's
 * conversation while dropping the form from the back stack.
 */
package no_org.com.emailchat.ui.views.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import java.util.UUID
import no_org.com.emailchat.ui.views.newchannel.NewChannelView
import no_org.com.emailchat.viewmodels.NewChannelViewModel

@Composable
internal fun MainTabViewNewChannelContent(
    newChannelViewModel: NewChannelViewModel,
    navController: NavHostController
) {
    NewChannelView(
        viewModel = newChannelViewModel,
        onChannelCreated = remember(navController) {
            { conversationId: UUID ->
                navController.navigate(AppDestination.conversation("channel", conversationId.toString())) {
                    // Inclusive also pops the "new_channel" entry itself, so pressing Back from
                    // the conversation skips the form.
                    popUpTo("new_channel") { inclusive = true }
                }
            }
        }
    )
}
