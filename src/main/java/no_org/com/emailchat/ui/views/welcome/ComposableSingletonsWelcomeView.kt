/*
 * Holds one composable lambda that renders the localized get-started label in titleMedium style.
 * Its RowScope receiver lets it be passed directly as a Material3 Button's content.
 */
package no_org.com.emailchat.ui.views.welcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import no_org.com.emailchat.R

object ComposableSingletonsWelcomeView {
    internal val getStartedLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.welcome_get_started_button),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
