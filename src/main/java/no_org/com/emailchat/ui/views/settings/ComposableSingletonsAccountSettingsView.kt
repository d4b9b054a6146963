/*
 * Holds two composable lambdas for account settings as top-level values: a lazy list item showing
 * the no-active-account error, and a row label for signing out.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R

/**
 * Ignores its LazyItemScope argument, so it shows the same large body text in any lazy list item.
 */
internal val accountSettingsNoAccountItem: @Composable (LazyItemScope) -> Unit = { _ ->
    Text(
        text = stringResource(R.string.error_no_active_account),
        style = MaterialTheme.typography.bodyLarge
    )
}

internal val accountSettingsSignOutLabel: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.action_sign_out))
}
