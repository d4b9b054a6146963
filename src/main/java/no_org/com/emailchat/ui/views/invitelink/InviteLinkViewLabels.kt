package no_org.com.emailchat.ui.views.invitelink

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// Label of the copy link button
internal val inviteLinkCopyLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(no_org.com.emailchat.R.string.action_copy_link))
}

// Label of the share link outlined button
internal val inviteLinkShareLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(no_org.com.emailchat.R.string.action_share_link))
}

// Label of the done outlined button
internal val inviteLinkDoneLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(no_org.com.emailchat.R.string.action_done))
}
