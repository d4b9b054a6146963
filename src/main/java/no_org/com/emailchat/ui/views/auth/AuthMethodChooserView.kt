/*
 * Draws a heading, a prompt and three full-width buttons in one padded column and keeps no state
 * of its own. Each button only forwards its tap to one of the caller's callbacks, so what happens
 * after a choice, including going back, is decided by the caller.
 */
package no_org.com.emailchat.ui.views.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.ui.theme.spacing

/**
 * Lets the user pick how to sign in to a provider that offers both OAuth and an app password
 * (Gmail): onUseOAuth leads to the browser sign-in, onUseAppPassword to the manual form.
 */
@Composable
fun AuthMethodChooserView(
    provider: ProviderConfig,
    onUseOAuth: () -> Unit,
    onUseAppPassword: () -> Unit,
    onBack: () -> Unit,
) {
    // Spacing is read once from the theme, so the outer padding and the gaps between children come
    // from the same scale.
    val spacing = MaterialTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(spacing.xl),
        verticalArrangement = Arrangement.spacedBy(spacing.md),
    ) {
        // The heading reuses the manual login's format string, filled with the provider's display
        // name.
        Text(
            text = stringResource(R.string.manual_login_sign_in_to_format, provider.displayName),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.auth_method_chooser_prompt),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Only this option uses a filled Button while the other two are outlined, so the OAuth
        // path stands out as the primary choice.
        Button(
            onClick = onUseOAuth,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(stringResource(R.string.auth_method_oauth_google_option))
        }
        OutlinedButton(
            onClick = onUseAppPassword,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(stringResource(R.string.auth_method_app_password_option))
        }
        // Back is a plain third button in the column and only calls onBack.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(stringResource(R.string.action_back))
        }
    }
}
