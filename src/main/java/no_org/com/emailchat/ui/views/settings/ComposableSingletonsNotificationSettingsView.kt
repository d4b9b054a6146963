/*
 * Defines three composable lambdas for notification settings as top-level values, so each is
 * created once and reused: two text labels for row slots, and a lazy list item that opens the
 * muted conversations section.
 */
package no_org.com.emailchat.ui.views.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.ui.components.SectionHeader

internal val notificationSettingsOpenSystemSettingsLabel: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.settings_open_system_settings))
}

/**
 * Emits a divider before the section header, and both belong to the same lazy item.
 */
internal val notificationSettingsMutedSectionItem: @Composable (LazyItemScope) -> Unit = { _ ->
    HorizontalDivider()
    SectionHeader(
        text = stringResource(R.string.settings_muted_conversations_section)
    )
}

/**
 * Like the other row labels, it ignores its RowScope argument.
 */
internal val notificationSettingsUnmuteLabel: @Composable (RowScope) -> Unit = { _ ->
    Text(text = stringResource(R.string.action_unmute))
}
