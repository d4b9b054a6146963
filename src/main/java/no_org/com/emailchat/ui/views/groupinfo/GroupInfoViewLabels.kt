/*
 * Holds composable lambdas in top-level vals so GroupInfoView passes the same instances on every
 * recomposition: the edit icon as IconButton content and two RowScope texts as header labels.
 */
package no_org.com.emailchat.ui.views.groupinfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R

/** Stable @Composable references extracted from [GroupInfoView]. */

internal val groupInfoViewEditIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = stringResource(R.string.action_edit_contact),
    )
}

/**
 * Passed as inviteLinkLabel to infoScreenHeaderItems, whose slot expects a RowScope receiver.
 */
internal val groupInfoViewInviteLinkTitle: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.invite_link_title))
}

internal val groupInfoViewLeaveGroupLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_leave_group))
}
