/*
 * Adds two fixed items to a lazy list, so a group or channel info screen calls it inside its
 * LazyColumn builder before adding its own items. The mute label is chosen here from isMuted. The
 * invite-link and leave labels come in as composable button content, so each screen can word them
 * its own way. All three actions only call back to the caller.
 */
package no_org.com.emailchat.ui.views.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.components.Avatar
import no_org.com.emailchat.ui.theme.spacing

/**
 * The first items of the group and channel info screens: the avatar and title, then the mute,
 * invite-link and leave buttons.
 */
internal fun LazyListScope.infoScreenHeaderItems(
    title: String,
    isMuted: Boolean,
    onToggleMute: () -> Unit,
    onInviteLink: () -> Unit,
    inviteLinkLabel: @Composable RowScope.() -> Unit,
    onLeave: () -> Unit,
    leaveLabel: @Composable RowScope.() -> Unit,
) {
    // The first item shows the avatar and the title.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(MaterialTheme.spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar is drawn from the title string, the same text shown below it.
            Avatar(name = title, size = 80.dp)
            Spacer(modifier = Modifier.height(MaterialTheme.spacing.sm))
            Text(title, style = MaterialTheme.typography.headlineMedium)
        }
    }
    // The second item holds the three full-width action buttons, spaced by spacing.sm.
    item {
        Column(
            modifier = Modifier.padding(horizontal = MaterialTheme.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.sm),
        ) {
            // The label shows the opposite of the current state: Unmute when muted, Mute
            // otherwise.
            Button(
                onClick = onToggleMute,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
            ) { Text(stringResource(if (isMuted) R.string.action_unmute else R.string.action_mute)) }
            // The caller's RowScope lambda becomes the button's content directly.
            Button(
                onClick = onInviteLink,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                content = inviteLinkLabel,
            )
            // Outlined instead of filled, which sets leaving apart from the two filled buttons
            // above.
            OutlinedButton(
                onClick = onLeave,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                content = leaveLabel,
            )
        }
    }
}
