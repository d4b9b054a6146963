package no_org.com.emailchat.ui.views.dminfo

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R

/** Stable @Composable references extracted from [DMInfoView]. */

internal val dmInfoViewEditLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_edit_contact))
}
