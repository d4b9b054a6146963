/*
 * Keeps five composable lambdas for the main settings screen as top-level values: four RowScope
 * text labels for removing the account and for section titles, plus one lazy list item holding
 * only a divider.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R

internal val settingsRemoveAccountLabel: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.action_remove_account))
}

/**
 * Draws a bare divider with no text, for use as a separator item in a lazy list.
 */
internal val settingsDividerItem: @Composable (LazyItemScope) -> Unit = { _ ->
    HorizontalDivider()
}

internal val settingsAccountTitle: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.settings_account_title))
}

internal val settingsNotificationsTitle: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.settings_notifications_title))
}

/**
 * Each title reads its string resource when composed, so it follows the current locale.
 */
internal val settingsStorageTitle: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.settings_storage_title))
}
