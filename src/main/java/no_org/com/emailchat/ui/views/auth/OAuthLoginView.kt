/*
 * Renders a provider's OAuth sign-in screen and connects it to AuthViewModel. OAuthLoginView
 * collects the view model's state, form and error flows, passes the provider config to the view
 * model, and launches any intent it emits as a LaunchOAuth event, handing the activity result back
 * through completeOAuthResult. OAuthLoginViewContent is stateless: it draws the form from those
 * values and reports email edits, the sign-in tap and back through callbacks, so the preview can
 * drive it with fixed values.
 */
package no_org.com.emailchat.ui.views.auth

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import no_org.com.emailchat.R
import no_org.com.emailchat.models.ProviderConfig
import no_org.com.emailchat.models.ProviderType
import no_org.com.emailchat.ui.theme.spacing
import no_org.com.emailchat.viewmodels.AuthEvent
import no_org.com.emailchat.viewmodels.AuthFormState
import no_org.com.emailchat.viewmodels.AuthState
import no_org.com.emailchat.viewmodels.AuthViewModel

/** Browser-based OAuth sign-in screen for a provider. */
@Composable
fun OAuthLoginView(
    viewModel: AuthViewModel,
    providerConfig: ProviderConfig,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val formState by viewModel.formState.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    // The launcher is registered during composition and remembered across recompositions, so it
    // exists before the event collector below calls launch. The result code and data are passed to
    // the view model unchanged.
    val oauthLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        viewModel.completeOAuthResult(result.resultCode, result.data)
    }

    // Keyed on providerConfig, so it runs on first composition and again only when a different
    // config is passed in.
    LaunchedEffect(providerConfig) {
        viewModel.updateProviderConfig(providerConfig)
    }

    // Keyed on viewModel, so the collection restarts only if the view model instance changes. It
    // is cancelled when this composable leaves composition, and no intent is launched from here
    // after that.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is AuthEvent.LaunchOAuth -> oauthLauncher.launch(event.intent)
            }
        }
    }

    // Only plain values and callbacks reach the content, so it can be rendered without a view
    // model, as the preview below does.
    OAuthLoginViewContent(
        config = providerConfig,
        state = state,
        formState = formState,
        errorMessage = errorMessage,
        onEmailChanged = viewModel::updateEmail,
        onStartOAuth = viewModel::loginWithOAuth,
        onBack = onBack,
    )
}

@Preview(showBackground = true)
@Composable
private fun OAuthLoginViewPreview() = MaterialTheme {
    OAuthLoginViewContent(
        config = ProviderConfig.knownProviders.first { it.providerType == ProviderType.GMAIL },
        state = AuthState.IDLE,
        formState = AuthFormState(email = "user@gmail.com"),
        errorMessage = null,
        onEmailChanged = {},
        onStartOAuth = {},
        onBack = {},
    )
}

@Composable
internal fun OAuthLoginViewContent(
    config: ProviderConfig,
    state: AuthState,
    formState: AuthFormState,
    errorMessage: String?,
    onEmailChanged: (String) -> Unit,
    onStartOAuth: () -> Unit,
    onBack: () -> Unit,
) {
    // While busy, the email field, the continue button and the back button are all disabled, so
    // the email can't change and the screen can't be left mid-flow through these controls.
    val isBusy = state.isBusy
    // Only AUTHENTICATING and VALIDATING_CONNECTIVITY get their own text. IDLE and every other
    // state fall back to the idle message with the provider's display name.
    val statusText = when (state) {
        AuthState.AUTHENTICATING -> stringResource(R.string.oauth_status_authenticating_format, config.displayName)
        AuthState.VALIDATING_CONNECTIVITY -> stringResource(R.string.oauth_status_validating)
        else -> stringResource(R.string.oauth_status_idle_format, config.displayName)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(MaterialTheme.spacing.xl),
        verticalArrangement = Arrangement.spacedBy(MaterialTheme.spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.oauth_sign_in_format, config.displayName), style = MaterialTheme.typography.headlineSmall)
        Text(
            text = stringResource(R.string.oauth_browser_prompt),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The extra note is shown only when the provider type is GMAIL.
        if (config.providerType == ProviderType.GMAIL) {
            Text(
                text = stringResource(R.string.oauth_gmail_android_note),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.tertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        OutlinedTextField(
            value = formState.email,
            onValueChange = onEmailChanged,
            label = { Text(stringResource(R.string.oauth_email_label)) },
            singleLine = true,
            enabled = !isBusy,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        )
        Text(stringResource(R.string.oauth_provider_label_format, config.displayName), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
        Text(statusText, style = MaterialTheme.typography.bodyMedium)
        // The error line is composed only when errorMessage is non-null.
        errorMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Button(
            onClick = onStartOAuth,
            enabled = !isBusy && formState.email.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            // The busy label appears only while the button is already disabled by isBusy.
            Text(if (isBusy) stringResource(R.string.oauth_connecting) else stringResource(R.string.oauth_continue_format, config.displayName))
        }

        OutlinedButton(
            onClick = onBack,
            enabled = !isBusy,
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(stringResource(R.string.action_back))
        }
    }
}
