/*
 * Holds an edit icon and two text labels as composable lambdas in object vals, so each lambda is
 * created once and the same instance is reused as slot content.
 */
package no_org.com.emailchat.ui.views.channelinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R

internal object ComposableSingletons {
    /**
     * The content description is read with stringResource during composition, so it follows the
     * current locale.
     */
    val editIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = stringResource(R.string.action_edit_contact),
            )
        }
    /**
     * The RowScope receiver fits slots whose content runs inside a Row, such as button bodies; the
     * scope itself is not used.
     */
    val inviteLinkLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.invite_link_title),
            )
        }
    val leaveChannelLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.action_leave_channel),
            )
        }
}
